package dev.decimated.gear

import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.item.ItemStack
import net.neoforged.neoforge.items.ItemStackHandler

/**
 * The worn loadout: one slot each for a plate carrier, a backpack and head gear.
 * Every slot holds a single item and only accepts its own kind; use the typed accessors below
 * to read what each slot holds.
 */
class Gear : ItemStackHandler(SIZE) {

    /**
     * Empty is always accepted so any slot can be cleared.
     */
    override fun isItemValid(slot: Int, stack: ItemStack): Boolean {
        if (stack.isEmpty) return true
        return when (slot) {
            PLATE -> stack.item is PlateCarrierItem
            BACKPACK -> stack.item is BackpackItem
            else -> stack.item is GogglesItem
        }
    }

    /**
     * Each slot holds a single item, even for stackable stacks.
     */
    override fun getSlotLimit(slot: Int): Int = 1

    override fun deserializeNBT(provider: HolderLookup.Provider, nbt: CompoundTag) {
        super.deserializeNBT(provider, nbt)
        // Copied before setSize, because ItemStackHandler.setSize replaces the stacks list.
        val kept = stacks.toList()
        // A save with two slots grows to three, with the saved plate and backpack kept and HEAD
        // empty.
        if (kept.size >= SIZE) return
        // A save with fewer slots: grow to SIZE and keep what was saved.
        setSize(SIZE)
        for ((i, stack) in kept.withIndex()) stacks[i] = stack
    }

    fun plate(): ItemStack = getStackInSlot(PLATE)

    fun backpack(): ItemStack = getStackInSlot(BACKPACK)

    fun head(): ItemStack = getStackInSlot(HEAD)

    companion object {
        const val PLATE = 0
        const val BACKPACK = 1
        const val HEAD = 2
        const val SIZE = 3
    }
}
