// Stand-in for Minecraft's Sheets: only what this project calls.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public final class Sheets {
    private static final RenderType CUTOUT_BLOCK_SHEET =
        new RenderType("entity_cutout", ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png")) {};

    private Sheets() {}

    public static RenderType cutoutBlockSheet() {
        return CUTOUT_BLOCK_SHEET;
    }
}
