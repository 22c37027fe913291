// Stand-in for Minecraft's SnowballItem: only what this project calls.
package net.minecraft.world.item;

public class SnowballItem extends Item {
    public SnowballItem(Properties properties) { super(properties); }
}
