// Stand-in for Minecraft's AbstractSelectionList: only what this project calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A scrolling list of entries: its background, separators and entries. */
public abstract class AbstractSelectionList<E> extends AbstractWidget {
    public AbstractSelectionList(int width, int height, int y) {
        super(0, y, width, height, Component.empty());
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // No entries or scrollbar are drawn here, unlike Minecraft's list.
        renderListBackground(graphics);
        renderListSeparators(graphics);
    }

    protected void renderListBackground(GuiGraphics graphics) {
        graphics.fill(getX(), getY(), getX() + width, getBottom(), 0x80000000);
    }

    protected void renderListSeparators(GuiGraphics graphics) {
        graphics.fill(getX(), getY() - 1, getX() + width, getY(), 0xFF000000);
        graphics.fill(getX(), getBottom(), getX() + width, getBottom() + 1, 0xFF000000);
    }
}
