// Stand-in for Minecraft's PlayerFaceRenderer: only what this project calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.PlayerSkin;

public final class PlayerFaceRenderer {
    private PlayerFaceRenderer() {}

    /** The face (and hat layer) of [skin] at [size] x [size]. */
    public static void draw(GuiGraphics graphics, PlayerSkin skin, int x, int y, int size) {
        graphics.blit(skin.texture(), x, y, size, size, 8f, 8f, 8, 8, 64, 64);
        graphics.blit(skin.texture(), x, y, size, size, 40f, 8f, 8, 8, 64, 64);
    }
}
