// Stand-in for Minecraft's Difficulty: only what this project calls.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD
}
