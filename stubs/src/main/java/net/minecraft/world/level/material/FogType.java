// Stand-in for Minecraft's FogType: only what this project calls.
package net.minecraft.world.level.material;

/** What the camera is in, for fog. */
public enum FogType {
    LAVA, WATER, POWDER_SNOW, NONE
}
