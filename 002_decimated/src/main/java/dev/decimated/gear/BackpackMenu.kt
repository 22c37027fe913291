package dev.decimated.gear

import net.minecraft.core.NonNullList
import net.minecraft.core.component.DataComponents
import net.minecraft.world.SimpleContainer
import net.minecraft.world.entity.player.Inventory
import net.minecraft.world.entity.player.Player
import net.minecraft.world.inventory.ChestMenu
import net.minecraft.world.inventory.ClickType
import net.minecraft.world.inventory.MenuType
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.component.ItemContainerContents

/**
 * The worn-backpack chest UI. Its container reads the `DataComponents.CONTAINER` component of the
 * worn stack and writes it back after every change.
 */
class BackpackMenu private constructor(
    id: Int,
    inventory: Inventory,
    contents: Contents,
    rows: Int,
) : ChestMenu(
    if (rows == 2) MenuType.GENERIC_9x2 else MenuType.GENERIC_9x3,
    id, inventory, contents, rows,
) {
    /**
     * The menu closes once the player dies or the backpack slot no longer holds a backpack.
     */
    override fun stillValid(player: Player): Boolean =
        player.isAlive && GearContent.gear(player).backpack().item is BackpackItem

    /**
     * Keeps backpack items out of the worn backpack: by dropping one onto a backpack slot, by a
     * number-key swap into one, or by shift-clicking one over from the player inventory.
     * Everything else passes through to ChestMenu's normal handling.
     */
    override fun clicked(slotId: Int, button: Int, clickType: ClickType, player: Player) {
        // ChestMenu places the backpack slots first, so with 2 rows ids 0..17 are the backpack and
        // later ids are the player inventory.
        val backpackSlots = rowCount * 9
        val overBackpackSlot = slotId in 0 until backpackSlots
        // Cursor is a backpack item — any click over a backpack slot would stack/swap it.
        if (overBackpackSlot && carried.item is BackpackItem) return
        // Number-key swap into a backpack slot.
        if (overBackpackSlot && clickType == ClickType.SWAP) {
            // For a number-key swap, button is the player inventory slot being swapped in.
            if (player.inventory.getItem(button).item is BackpackItem) return
        }
        // Shift-clicking a backpack item from the player inventory would move it into the backpack.
        if (clickType == ClickType.QUICK_MOVE && slotId >= backpackSlots && slotId < this.slots.size) {
            // The upper bound keeps slot lookups inside the menu; negative ids already fail the
            // lower bound.
            if (this.slots[slotId].item.item is BackpackItem) return
        }
        super.clicked(slotId, button, clickType, player)
    }

    companion object {
        /** Null when no backpack is worn. */
        fun forWorn(id: Int, inventory: Inventory): BackpackMenu? {
            val gear = GearContent.gear(inventory.player)
            val worn = gear.backpack()
            // Anything other than a BackpackItem in the slot means no menu.
            val item = worn.item as? BackpackItem ?: return null
            return BackpackMenu(id, inventory, Contents(gear, item.rows * 9), item.rows)
        }
    }

    /** A tiny bridge that keeps the worn stack's container component in sync with the menu contents. */
    private class Contents(private val gear: Gear, size: Int) : SimpleContainer(size) {

        /** Keeps the initial setItem loop from writing back to the worn stack. */
        private var loading = true

        init {
            // Pre-filled with EMPTY so a saved container with fewer items leaves the remaining
            // slots empty.
            val existing = NonNullList.withSize(size, ItemStack.EMPTY)
            gear.backpack().getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY)
                .copyInto(existing)
            for (i in 0 until size) setItem(i, existing.getOrElse(i) { ItemStack.EMPTY })
            // Only cleared after the loop, so the load does not write the same contents back once
            // per slot.
            loading = false
        }

        // Write the container contents back into the worn backpack stack on every mutation.
        override fun setChanged() {
            // The base notification runs even while loading; only the write-back is skipped.
            super.setChanged()
            if (loading) return
            val worn = gear.backpack()
            // Writes to whatever stack is in the backpack slot now; if the slot has been emptied,
            // nothing is written.
            if (!worn.isEmpty) worn.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(this.items))
        }

        // Backpacks may not be placed inside a backpack.
        override fun canPlaceItem(slot: Int, stack: ItemStack): Boolean = stack.item !is BackpackItem
    }
}
