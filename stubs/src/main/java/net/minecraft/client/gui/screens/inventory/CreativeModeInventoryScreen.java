// Stand-in for Minecraft's CreativeModeInventoryScreen: only what this project calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

/**
 * The creative inventory: a menu of item tabs. Only the inventory tab is there, drawn as its name below the panel; a
 * click on it selects it, which fills the menu with wrappers of the player's inventory menu slots (each keeping its
 * menu index as container slot, at its survival place). Slots with an item or an empty-slot icon are drawn.
 */
public class CreativeModeInventoryScreen extends AbstractContainerScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
    private static final CreativeModeTab INVENTORY = new CreativeModeTab(Component.literal("Inventory"), CreativeModeTab.Type.INVENTORY);
    private final Player player;
    /**
     * Stays null until clicked; Minecraft selects a tab on opening.
     */
    private CreativeModeTab selectedTab;

    public CreativeModeInventoryScreen(Player player) {
        super(new ItemPickerMenu(player), player.getInventory(), Component.empty());
        this.player = player;
    }

    private void selectTab(CreativeModeTab tab) {
        selectedTab = tab;
        menu.slots.clear();
        if (tab.getType() == CreativeModeTab.Type.INVENTORY) {
            // Keeps survival positions; Minecraft moves the wrapped slots into the creative
            // layout.
            for (int i = 0; i < player.inventoryMenu.slots.size(); i++) menu.slots.add(new SlotWrapper(player.inventoryMenu.slots.get(i), i));
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        int left = (width - 195) / 2, top = (height - 136) / 2;
        graphics.drawString(font, INVENTORY.getDisplayName().getString(), left + 167, top + 140, 0xFFFFFFFF);
        renderSlots(graphics, left, top);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        double x = mouseX - (width - 195) / 2 - 167, y = mouseY - (height - 136) / 2 - 140;
        if (x >= 0 && x < font.width(INVENTORY.getDisplayName().getString()) && y >= 0 && y < 9) {
            selectTab(INVENTORY);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /** A slot of the player's inventory menu shown in the inventory tab. */
    static class SlotWrapper extends Slot {
        private final Slot target;

        SlotWrapper(Slot target, int index) {
            super(target.container, index, target.x, target.y);
            this.target = target;
        }

        @Override public ItemStack getItem() { return target.getItem(); }

        @Override
        public com.mojang.datafixers.util.Pair<net.minecraft.resources.ResourceLocation, net.minecraft.resources.ResourceLocation> getNoItemIcon() {
            return target.getNoItemIcon();
        }
    }

    public static class ItemPickerMenu extends AbstractContainerMenu {
        public ItemPickerMenu(Player player) {
            super(null, 0);
        }

        @Override
        public ItemStack quickMoveStack(Player player, int index) {
            return ItemStack.EMPTY;
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }
}
