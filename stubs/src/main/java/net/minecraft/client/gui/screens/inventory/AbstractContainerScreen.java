// Stand-in for Minecraft's AbstractContainerScreen: only what this project calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

/** A screen over a container menu. */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected final Inventory playerInventory;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventory = playerInventory;
    }

    /** Draws the menu's slots with the panel's corner at (left, top): a slot's item, or its empty-slot icon. */
    protected void renderSlots(GuiGraphics graphics, int left, int top) {
        for (Slot slot : menu.slots) {
            // No stack counts are drawn, unlike Minecraft's slot rendering.
            if (slot.hasItem()) graphics.renderItem(slot.getItem(), left + slot.x, top + slot.y);
            else if (slot.getNoItemIcon() != null) graphics.blitSprite(slot.getNoItemIcon().getSecond(), left + slot.x, top + slot.y, 16, 16);
        }
    }

    /** Closing the screen closes the player's menu. */
    @Override
    public void onClose() {
        minecraft.player.closeContainer();
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
