// Stand-in for Minecraft's SimpleContainer: only what this project calls.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    public final NonNullList<ItemStack> items;
    private List<ContainerListener> listeners;

    public SimpleContainer(int size) {
        this.size = size;
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    public SimpleContainer(ItemStack... stacks) {
        this.size = stacks.length;
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
        for (int i = 0; i < stacks.length; i++) items.set(i, stacks[i]);
    }

    public void addListener(ContainerListener listener) {
        if (listeners == null) listeners = new ArrayList<>();
        listeners.add(listener);
    }

    public void removeListener(ContainerListener listener) { if (listeners != null) listeners.remove(listener); }

    public NonNullList<ItemStack> getItems() { return items; }

    @Override public int getContainerSize() { return size; }

    @Override public boolean isEmpty() {
        for (ItemStack s : items) if (!s.isEmpty()) return false;
        return true;
    }

    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < size ? items.get(slot) : ItemStack.EMPTY; }

    @Override public ItemStack removeItem(int slot, int count) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack taken = stack.split(count);
        setChanged();
        return taken;
    }

    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        // An out-of-range slot gives EMPTY here, while Minecraft's lookup of that slot throws.
        if (!stack.isEmpty()) items.set(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override public void setItem(int slot, ItemStack stack) {
        // The stack is stored at its full count; Minecraft trims it to the container's maximum
        // stack size.
        items.set(slot, stack);
        setChanged();
    }

    @Override public void setChanged() {
        if (listeners != null) for (ContainerListener l : List.copyOf(listeners)) l.containerChanged(this);
    }

    @Override public boolean stillValid(Player player) { return true; }

    @Override public void clearContent() {
        items.clear();
        setChanged();
    }

    /** Adds the stack where it fits; returns what did not fit. */
    public ItemStack addItem(ItemStack stack) {
        ItemStack rest = stack.copy();
        // Slots are filled in one pass in slot order, so with [empty, 10 stone] adding 5 stone
        // gives [5, 10]; Minecraft tops up matching stacks before using empty slots.
        for (int i = 0; i < size && !rest.isEmpty(); i++) {
            ItemStack s = items.get(i);
            if (s.isEmpty()) {
                items.set(i, rest.split(Math.min(rest.getCount(), rest.getMaxStackSize())));
            } else if (ItemStack.isSameItemSameComponents(s, rest) && s.getCount() < s.getMaxStackSize()) {
                int moved = Math.min(rest.getCount(), s.getMaxStackSize() - s.getCount());
                s.grow(moved);
                rest.shrink(moved);
            }
        }
        setChanged();
        return rest;
    }
}
