// Stand-in for Minecraft's AbstractSliderButton: only what this project calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A slider holding a value from 0 to 1. */
public abstract class AbstractSliderButton extends AbstractWidget {
    /**
     * Only code changes this here; the stub has no click, drag or key handling, unlike Minecraft's
     * slider.
     */
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF404040);
        int handle = getX() + (int) (value * (width - 8));
        graphics.fill(handle, getY(), handle + 8, getY() + height, 0xFFC0C0C0);
        renderScrollingString(graphics, Minecraft.getInstance().font, 2, active ? 0xFFFFFF : 0xA0A0A0);
    }
}
