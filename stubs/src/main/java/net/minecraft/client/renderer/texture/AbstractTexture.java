// Stand-in for Minecraft's AbstractTexture: only what this project calls.
package net.minecraft.client.renderer.texture;

/** A texture the texture manager can hold. */
public abstract class AbstractTexture implements AutoCloseable {
    /**
     * Empty; Minecraft's releases the GPU texture.
     */
    @Override
    public void close() {}
}
