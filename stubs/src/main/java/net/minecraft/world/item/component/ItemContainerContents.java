// Stand-in for Minecraft's ItemContainerContents: only what this project calls.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/** The stacks saved inside an item, by slot. */
public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());
    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) { this.items = items; }

    public static ItemContainerContents fromItems(List<ItemStack> stacks) {
        int last = stacks.size() - 1;
        while (last >= 0 && stacks.get(last).isEmpty()) last--;
        List<ItemStack> copy = new ArrayList<>();
        for (int i = 0; i <= last; i++) copy.add(stacks.get(i).copy());
        return copy.isEmpty() ? EMPTY : new ItemContainerContents(copy);
    }

    public void copyInto(NonNullList<ItemStack> into) {
        for (int i = 0; i < into.size(); i++) into.set(i, i < items.size() ? items.get(i).copy() : ItemStack.EMPTY);
    }

    public Iterable<ItemStack> nonEmptyItems() {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack s : items) if (!s.isEmpty()) out.add(s);
        return out;
    }

    public Iterable<ItemStack> nonEmptyItemsCopy() {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack s : items) if (!s.isEmpty()) out.add(s.copy());
        return out;
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof ItemContainerContents c) || c.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) if (!ItemStack.matches(items.get(i), c.items.get(i))) return false;
        return true;
    }

    @Override public int hashCode() { return items.size(); }
}
