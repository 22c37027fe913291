package dev.decimated.gear

import com.mojang.datafixers.util.Pair
import kotlin.jvm.JvmField
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.player.Player
import net.minecraft.world.inventory.InventoryMenu
import net.minecraft.world.item.ItemStack
import net.neoforged.neoforge.items.IItemHandler
import net.neoforged.neoforge.items.SlotItemHandler

/** A single-item slot for one piece of the player's worn [Gear]. */
class GearSlot(gear: Gear, private val index: Int, private val player: Player) :
    SlotItemHandler(gear, index, X, Y[index]) {

    // Always resolve the player's current Gear rather than the
    // instance passed in at construction.
    @Suppress("OVERRIDE_DEPRECATION")
    override fun getItemHandler(): IItemHandler = GearContent.gear(player)

    /**
     * Validity is checked against the player's current Gear, the same as getItemHandler.
     */
    override fun mayPlace(stack: ItemStack): Boolean =
        GearContent.gear(player).isItemValid(index, stack)

    /**
     * One item per slot, whatever the stack's own maximum.
     */
    override fun getMaxStackSize(): Int = 1

    override fun getMaxStackSize(stack: ItemStack): Int = 1

    // Empty-slot icons for the three gear slots, looked up on the block atlas.
    override fun getNoItemIcon(): Pair<ResourceLocation, ResourceLocation> {
        // Every index other than plate and backpack gets the head icon.
        val name = when (index) {
            Gear.PLATE -> "item/empty_slot_plate"
            Gear.BACKPACK -> "item/empty_slot_backpack"
            else -> "item/empty_slot_head"
        }
        return Pair.of(
            InventoryMenu.BLOCK_ATLAS, GearContent.id(name))
    }

    companion object {
        // Slot positions in the survival inventory screen.
        const val X = 77
        /**
         * Indexed by gear slot index, so an index outside 0..2 fails in the constructor.
         */
        @JvmField
        val Y = intArrayOf(26, 44, 8)  // plate / backpack / head

        // Slot positions in the creative inventory screen.
        @JvmField
        val CREATIVE_X = intArrayOf(127, 145, 127)
        /**
         * Same index order as CREATIVE_X: plate, backpack, head.
         */
        @JvmField
        val CREATIVE_Y = intArrayOf(33, 33, 6)

        const val FIRST_MENU_SLOT = 46
    }
}
