// Stand-in for Minecraft's ContainerScreen: only what this project calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;

/** A chest-like menu the server opened: its title and the chest's slots (176 wide, centred); a click on a slot goes to the game mode. */
public class ContainerScreen extends AbstractContainerScreen<ChestMenu> {
    private int leftPos;
    private int topPos;

    public ContainerScreen(ChestMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }

    public ChestMenu getMenu() { return menu; }

    @Override
    protected void init() {
        leftPos = (width - 176) / 2;
        topPos = (height - (114 + menu.getRowCount() * 18)) / 2;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawString(font, title.getString(), leftPos + 8, topPos + 6, 0x404040, false);
        // Draws only the chest's rows × 9 slots and no panel texture, while Minecraft also draws
        // the player inventory slots below.
        for (int i = 0; i < menu.getRowCount() * 9; i++) {
            Slot slot = menu.slots.get(i);
            if (!slot.hasItem()) continue;
            graphics.renderItem(slot.getItem(), leftPos + slot.x, topPos + slot.y);
            graphics.renderItemDecorations(font, slot.getItem(), leftPos + slot.x, topPos + slot.y);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (Slot slot : menu.slots) {
            if (mouseX >= leftPos + slot.x && mouseX < leftPos + slot.x + 16 && mouseY >= topPos + slot.y && mouseY < topPos + slot.y + 16) {
                // Always PICKUP with the raw button, whereas Minecraft sends QUICK_MOVE on a
                // shift-click.
                minecraft.gameMode.handleInventoryMouseClick(menu.containerId, menu.slots.indexOf(slot), button, ClickType.PICKUP, minecraft.player);
                return true;
            }
        }
        return false;
    }
}
