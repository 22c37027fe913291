// Stand-in for Minecraft's SlotAccess: only what this project calls.
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;

public interface SlotAccess {
    SlotAccess NULL = new SlotAccess() {
        @Override public ItemStack get() { return ItemStack.EMPTY; }
        @Override public boolean set(ItemStack stack) { return false; }
    };

    ItemStack get();

    boolean set(ItemStack stack);
}
