package dev.decimated.server.web

import dev.decimated.gear.Gear
import dev.decimated.gear.GearContent
import dev.decimated.gear.GearNetwork
import dev.decimated.server.core.Text
import dev.decimated.soldier.SoldierEntity
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.Container
import net.minecraft.world.SimpleMenuProvider
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.player.Inventory
import net.minecraft.world.entity.player.Player
import net.minecraft.world.inventory.ChestMenu
import net.minecraft.world.inventory.MenuType
import net.minecraft.world.item.ItemStack

/**
 * Opens chest menus over a live inventory so an admin can redress the player or a non-human actually holding the
 * items, not a copy. Each slot goes straight to the underlying stack.
 */
object EditorInventory {

    /**
     * A [Container] that reads and writes a live source slot by slot.
     *
     * Slots for which [get] returns null are not backed by anything; what is put there is held only until the menu
     * closes, then handed back.
     */
    private class Live(
        private val size: Int,
        private val get: (Int) -> ItemStack?,
        private val set: (Int, ItemStack) -> Unit,
        private val valid: () -> Boolean,
        private val changed: () -> Unit,
    ) : Container {
        private val loose = HashMap<Int, ItemStack>()

        override fun getContainerSize(): Int = size

        /**
         * Parked stacks in unbacked slots do not count towards emptiness.
         */
        override fun isEmpty(): Boolean = (0 until size).all { get(it)?.isEmpty ?: true }

        override fun getItem(slot: Int): ItemStack = get(slot) ?: loose[slot] ?: ItemStack.EMPTY

        override fun removeItem(slot: Int, amount: Int): ItemStack {
            // An unbacked slot splits its held stack in place, with no write-back and no change
            // notification.
            val current = get(slot) ?: return loose[slot]?.split(amount) ?: ItemStack.EMPTY
            if (current.isEmpty) return ItemStack.EMPTY
            val taken = current.split(amount)
            set(slot, current)
            changed()
            return taken
        }

        override fun removeItemNoUpdate(slot: Int): ItemStack {
            // Unlike the other write paths, this clears the slot without calling changed().
            val current = get(slot) ?: return loose.remove(slot) ?: ItemStack.EMPTY
            set(slot, ItemStack.EMPTY)
            return current
        }

        override fun setItem(slot: Int, stack: ItemStack) {
            // A null from get marks the slot as unbacked. The stack is parked in loose and the
            // target is never touched.
            if (get(slot) == null) {
                loose[slot] = stack
                return
            }
            set(slot, stack)
            changed()
        }

        override fun stopOpen(player: Player) {
            // Parked stacks go to the player closing the menu, who is the admin. Whatever does not
            // fit in their inventory is dropped at their feet, so nothing is lost when the menu
            // closes.
            loose.values.filter { !it.isEmpty }.forEach { if (!player.inventory.add(it)) player.drop(it, false) }
            loose.clear()
        }

        override fun stillValid(player: Player): Boolean = valid()

        override fun setChanged() = changed()

        /**
         * Clearing the menu never wipes the live source.
         */
        override fun clearContent() = Unit

        // Only slots backed by a real stack accept items.
        override fun canPlaceItem(slot: Int, stack: ItemStack): Boolean = get(slot) != null
    }

    private fun open(admin: ServerPlayer, title: String, rows: Int, container: Container) {
        // Only one and six rows are used here. Any other count would get the six-row menu type.
        val type = if (rows == 1) MenuType.GENERIC_9x1 else MenuType.GENERIC_9x6
        admin.openMenu(
            SimpleMenuProvider({ id, inv, _ -> ChestMenu(type, id, inv, container, rows) }, Text.of(title))
        )
    }

    /**
     * The full player view, nine wide and six high: `0–26` the main inventory, `27–35` the hotbar, `36–39` armour
     * head down to feet, `40` off hand, `42–44` plate, pack and goggles. The remaining cells are not backed.
     */
    fun player(admin: ServerPlayer, target: ServerPlayer) {
        val inv = target.inventory
        val gear = GearContent.gear(target)
        val armour = listOf(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)
        val live = Live(
            size = 54,
            get = { i ->
                when {
                    // Main-inventory cells map past the nine hotbar indices, so menu slot 0 is
                    // inventory index 9 and slot 26 is index 35.
                    i < 27 -> inv.getItem(9 + i)
                    // Hotbar cells come after the main inventory in the menu: slot 27 is inventory
                    // index 0 and slot 35 is index 8.
                    i < 36 -> inv.getItem(i - 27)
                    i in 36..39 -> target.getItemBySlot(armour[i - 36])
                    i == 40 -> target.offhandItem
                    i == 42 -> gear.plate()
                    i == 43 -> gear.backpack()
                    i == 44 -> gear.head()
                    else -> null
                }
            },
            set = { i, stack ->
                when {
                    i < 27 -> inv.setItem(9 + i, stack)

                    i < 36 -> inv.setItem(i - 27, stack)

                    i in 36..39 -> target.setItemSlot(armour[i - 36], stack)

                    i == 40 -> target.setItemSlot(EquipmentSlot.OFFHAND, stack)

                    i == 42 -> gear.setStackInSlot(Gear.PLATE, stack)

                    i == 43 -> gear.setStackInSlot(Gear.BACKPACK, stack)

                    i == 44 -> gear.setStackInSlot(Gear.HEAD, stack)
                }
            },
            valid = { !target.hasDisconnected() && target.isAlive() },
            changed = { target.inventoryMenu.broadcastChanges() },
        )
        open(admin, "&8${target.gameProfile.name}: inventory | worn | offhand | plate, pack, goggles", 6, live)
    }

    /**
     * The full non-human view: armour, weapons, and worn kit in a single row.
     */
    fun entity(admin: ServerPlayer, mob: Mob) {
        val gear = GearContent.gear(mob)
        val soldier = mob as? SoldierEntity
        val armour = listOf(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)
        val live = Live(
            size = 9,
            get = { i ->
                when (i) {
                    in 0..3 -> mob.getItemBySlot(armour[i])
                    // The stored gun is shown when present. Otherwise the slot falls back to the
                    // main hand.
                    4 -> if (soldier != null) soldier.gun ?: mob.mainHandItem else mob.mainHandItem
                    5 -> mob.offhandItem
                    6 -> gear.plate()
                    7 -> gear.backpack()
                    8 -> gear.head()
                    else -> null
                }
            },
            set = { i, stack ->
                when (i) {
                    in 0..3 -> mob.setItemSlot(armour[i], stack)

                    4 -> if (soldier != null) {
                        // The gun gets its own copy, and the main hand a separate one, so neither
                        // shares the stack held by the menu.
                        soldier.gun = stack.copy()
                        // The main hand is only updated when it already holds something or the gun is cleared.
                        if (!soldier.mainHandItem.isEmpty || stack.isEmpty) {
                            soldier.setItemSlot(EquipmentSlot.MAINHAND, stack.copy())
                        }
                    } else {
                        mob.setItemSlot(EquipmentSlot.MAINHAND, stack)
                    }

                    5 -> mob.setItemSlot(EquipmentSlot.OFFHAND, stack)

                    6 -> gear.setStackInSlot(Gear.PLATE, stack)

                    7 -> gear.setStackInSlot(Gear.BACKPACK, stack)

                    8 -> gear.setStackInSlot(Gear.HEAD, stack)
                }
            },
            valid = { mob.isAlive },
            changed = { GearNetwork.syncGear(mob) },
        )
        // Unnamed mobs are titled "NPC".
        val name = mob.customName?.string ?: "NPC"
        open(
            admin,
            "&8$name: helmet, chest, legs, boots | ${if (soldier != null) "gun" else "hand"}, offhand | plate, pack, goggles",
            1,
            live,
        )
    }
}
