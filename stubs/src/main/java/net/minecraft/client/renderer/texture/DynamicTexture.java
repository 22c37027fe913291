// Stand-in for Minecraft's DynamicTexture: only what this project calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** A texture made from an image in memory; [upload] counts the uploads. */
public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;
    public int uploads;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
        upload();
    }

    public DynamicTexture(int width, int height, boolean clear) {
        this.pixels = new NativeImage(width, height, clear);
    }

    public NativeImage getPixels() {
        return pixels;
    }

    /**
     * Counts only; Minecraft's sends the pixels to the GPU.
     */
    public void upload() {
        uploads++;
    }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
    }
}
