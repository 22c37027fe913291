// Stand-in for Minecraft's GenericMessageScreen: only what this project calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A screen showing one message, e.g. "Saving world". */
public class GenericMessageScreen extends Screen {
    public GenericMessageScreen(Component message) {
        super(message);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        String text = title.getString();
        graphics.drawString(font, text, width / 2 - font.width(text) / 2, 70, 0xFFFFFF, true);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
