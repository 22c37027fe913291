package dev.decimated.server.core

import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.SimpleContainer
import net.minecraft.world.SimpleMenuProvider
import net.minecraft.world.entity.player.Inventory
import net.minecraft.world.entity.player.Player
import net.minecraft.world.inventory.ChestMenu
import net.minecraft.world.inventory.ClickType
import net.minecraft.world.item.ItemStack

// A chest menu of buttons: items can't be taken or moved; a click on a menu slot calls [onClick]
// with the player, the slot, the click type and the mouse button. Slots set after opening update
// the open menu.
class ButtonMenu(
    val rows: Int,
    val title: String,
    private val onClick: (player: ServerPlayer, slot: Int, clickType: ClickType, button: Int) -> Unit,
) {

    /**
     * One slot per cell, nine per row. Every View this menu opens shares this container, so set()
     * also changes menus already open.
     */
    private val container = SimpleContainer(rows * 9)

    fun set(slot: Int, stack: ItemStack) {
        container.setItem(slot, stack)
    }

    fun open(player: ServerPlayer) {
        player.openMenu(SimpleMenuProvider({ id, inventory, _ -> View(id, inventory) }, Text.of(title)))
    }

    private inner class View(id: Int, inventory: Inventory) :
        ChestMenu(chestType(rows), id, inventory, container, rows) {

        override fun clicked(slotId: Int, button: Int, clickType: ClickType, player: Player) {
            // Only the menu's own slots call onClick; the player's inventory slots do nothing. The
            // vanilla click is never run, so no item moves.
            if (slotId in 0 until rows * 9 && player is ServerPlayer) onClick(player, slotId, clickType, button)
            // Nothing moved: put back what the client already showed as moved.
            sendAllDataToRemote()
        }

        /**
         * Shift-click moves nothing.
         */
        override fun quickMoveStack(player: Player, index: Int): ItemStack = ItemStack.EMPTY
    }
}
