// Stand-in for Minecraft's Enemy: only what this project calls.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
