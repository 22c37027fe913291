// Stand-in for Minecraft's CraftingMenu: only what this project calls.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * No recipe is matched, so the grid never fills the result slot, unlike Minecraft.
 */
public class CraftingMenu extends AbstractContainerMenu {
    private final SimpleContainer craftSlots = new SimpleContainer(9);
    private final SimpleContainer resultSlots = new SimpleContainer(1);
    private final ContainerLevelAccess access;

    public CraftingMenu(int containerId, Inventory playerInventory) { this(containerId, playerInventory, ContainerLevelAccess.NULL); }

    public CraftingMenu(int containerId, Inventory playerInventory, ContainerLevelAccess access) {
        super(MenuType.CRAFTING, containerId);
        this.access = access;
        addSlot(new Slot(resultSlots, 0, 124, 35));
        for (int r = 0; r < 3; r++) for (int c = 0; c < 3; c++) addSlot(new Slot(craftSlots, c + r * 3, 30 + c * 18, 17 + r * 18));
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) addSlot(new Slot(playerInventory, c + r * 9 + 9, 8 + c * 18, 84 + r * 18));
        for (int c = 0; c < 9; c++) addSlot(new Slot(playerInventory, c, 8 + c * 18, 142));
    }

    /**
     * Always true here, unlike Minecraft, which needs a crafting table within reach.
     */
    @Override public boolean stillValid(Player player) { return true; }

    @Override public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack result = stack.copy();
        if (index < 10 ? !moveItemStackTo(stack, 10, 46, true) : !moveItemStackTo(stack, 1, 10, false)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return result;
    }

    @Override public void removed(Player player) {
        super.removed(player);
        for (int i = 0; i < 9; i++) player.getInventory().placeItemBackInInventory(craftSlots.removeItemNoUpdate(i));
    }
}
