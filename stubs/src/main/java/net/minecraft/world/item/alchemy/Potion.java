// Stand-in for Minecraft's Potion: only what this project calls.
package net.minecraft.world.item.alchemy;

public class Potion {
    private final String name;

    public Potion(String name) { this.name = name; }

    public String getName() { return name; }
}
