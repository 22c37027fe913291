// Stand-in for Minecraft's RenderSystem: only what this project calls.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;

/** Nothing is drawn, so the render state switches do nothing. */
public final class RenderSystem {
    private RenderSystem() {}

    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void defaultBlendFunc() {}
    public static void enableDepthTest() {}
    public static void disableDepthTest() {}
    public static void setShader(Supplier<ShaderInstance> supplier) {}
}
