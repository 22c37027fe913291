// Stand-in for Minecraft's AbstractContainerMenu: only what this project calls.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Handles only pickup, swap and shift-click; CLONE, THROW, QUICK_CRAFT, PICKUP_ALL and clicks
 * outside the slot list do nothing here, unlike Minecraft.
 */
public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() { return menuType; }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int index) { return slots.get(index); }

    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack; }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public boolean canDragTo(Slot slot) { return true; }

    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return true; }

    /**
     * Sends nothing here, unlike Minecraft, which pushes changed slots to listeners and the
     * client.
     */
    public void broadcastChanges() {}

    /** Sends every slot and the carried stack to the client again; the stand-in has no client to send to. */
    public void sendAllDataToRemote() {}

    public void removed(Player player) {
        if (!carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    /** Pick up / put down / swap with the carried stack, or quick-move on shift-click. */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        switch (clickType) {
            // Runs quickMoveStack once here, unlike Minecraft, which repeats it while it returns
            // the same item.
            case QUICK_MOVE -> quickMoveStack(player, slotId);
            case SWAP -> {
                Container inv = player.getInventory();
                ItemStack hotbar = inv.getItem(button);
                ItemStack here = slot.getItem();
                if (!hotbar.isEmpty() && !slot.mayPlace(hotbar)) return;
                inv.setItem(button, here);
                slot.set(hotbar);
            }
            case PICKUP -> {
                ItemStack here = slot.getItem();
                if (carried.isEmpty()) {
                    if (!here.isEmpty() && slot.mayPickup(player)) {
                        carried = slot.remove(button == 0 ? here.getCount() : (here.getCount() + 1) / 2);
                        slot.onTake(player, carried);
                    }
                } else if (slot.mayPlace(carried)) {
                    if (here.isEmpty()) {
                        int n = button == 0 ? carried.getCount() : 1;
                        slot.set(carried.split(Math.min(n, slot.getMaxStackSize(carried))));
                    } else if (ItemStack.isSameItemSameComponents(here, carried)) {
                        int n = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(here) - here.getCount());
                        here.grow(n);
                        carried.shrink(n);
                        slot.setChanged();
                    } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                        slot.set(carried);
                        carried = here;
                    }
                }
            }
            default -> { }
        }
    }

    /** Moves the stack into the slots from start (inclusive) to end (exclusive): first onto matching stacks, then into empty ones. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                ItemStack here = slot.getItem();
                if (pass == 0 && !here.isEmpty() && ItemStack.isSameItemSameComponents(stack, here)) {
                    int room = slot.getMaxStackSize(here) - here.getCount();
                    if (room > 0) {
                        int m = Math.min(room, stack.getCount());
                        here.grow(m);
                        stack.shrink(m);
                        slot.setChanged();
                        moved = true;
                    }
                } else if (pass == 1 && here.isEmpty() && slot.mayPlace(stack)) {
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
                    moved = true;
                }
            }
        }
        return moved;
    }
}
