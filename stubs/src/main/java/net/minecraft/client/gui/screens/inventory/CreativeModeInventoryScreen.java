// Stand-in for Minecraft's CreativeModeInventoryScreen: only what this project calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

/** The creative inventory: a menu of item tabs. */
public class CreativeModeInventoryScreen extends AbstractContainerScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
    private CreativeModeTab selectedTab;

    public CreativeModeInventoryScreen(Player player) {
        super(new ItemPickerMenu(player), player.getInventory(), Component.empty());
    }

    private void selectTab(CreativeModeTab tab) {
        selectedTab = tab;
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
