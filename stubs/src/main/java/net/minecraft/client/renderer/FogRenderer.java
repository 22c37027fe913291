// Stand-in for Minecraft's FogRenderer: only what this project calls.
package net.minecraft.client.renderer;

public final class FogRenderer {
    private FogRenderer() {}

    public enum FogMode {
        FOG_SKY, FOG_TERRAIN
    }
}
