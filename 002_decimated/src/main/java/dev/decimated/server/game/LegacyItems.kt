package dev.decimated.server.game

import dev.decimated.server.core.Events
import dev.decimated.server.core.Server
import dev.decimated.server.core.Tasks
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.Container
import net.minecraft.world.entity.Display
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.inventory.AbstractContainerMenu
import net.minecraft.world.item.ItemStack
import net.neoforged.bus.api.EventPriority
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent
import net.neoforged.neoforge.event.entity.player.PlayerEvent

/**
 * Replaces stale items with their current versions. Runs on login, whenever a container menu
 * opens, when item entities and item displays join a level, and on a scan of every online
 * player's inventory and ender chest every five seconds.
 */
object LegacyItems {
    /** Seconds between scans of online players' inventories and ender chests. */
    private const val SCAN_SECONDS = 5

    /** The upgraded item, or null when there's nothing to convert. */
    fun upgrade(stack: ItemStack): ItemStack? {
        if (stack.isEmpty) return null
        // GameItems is tried first; LootModels is asked only when GameItems returns null.
        return GameItems.upgrade(stack) ?: LootModels.upgrade(stack)
    }

    fun start() {
        Events.on(PlayerEvent.PlayerLoggedInEvent::class.java) { e ->
            (e.entity as? ServerPlayer)?.let(::upgradePlayer)
        }
        Events.on(PlayerContainerEvent.Open::class.java) { e -> upgrade(e.container) }
        // Dropped items and item displays are checked as they appear.
        Events.on(EntityJoinLevelEvent::class.java) { e ->
            if (e.level.isClientSide) return@on
            val entity = e.entity
            when (entity) {
                is ItemEntity -> upgrade(entity.item)?.let { entity.setItem(it) }
                is Display.ItemDisplay -> {
                    // Slot 0 holds the item the display shows.
                    val slot = entity.getSlot(0)
                    upgrade(slot.get())?.let { slot.set(it) }
                }
                else -> {}
            }
        }
        // The interval is 20 * 5 = 100 ticks, which is five seconds at 20 ticks per second.
        Tasks.repeat("Old items", 20 * SCAN_SECONDS) {
            for (player in Server.players()) upgradePlayer(player)
        }
    }

    private fun upgradePlayer(player: ServerPlayer) {
        // Both the main inventory and the ender chest are converted, so items stored out of sight
        // are also caught.
        upgrade(player.inventory)
        upgrade(player.enderChestInventory)
    }

    /** Converts every stale stack in a container. */
    private fun upgrade(container: Container) {
        for (i in 0 until container.containerSize) {
            val stack = container.getItem(i)
            upgrade(stack)?.let { container.setItem(i, it) }
        }
    }

    /** Converts stale stacks in an open menu, syncing the changes to whoever's looking. */
    private fun upgrade(menu: AbstractContainerMenu) {
        var touched = false
        for (slot in menu.slots) {
            val stack = slot.item
            // Empty and up-to-date stacks give null and their slots are left as they are.
            val converted = upgrade(stack) ?: continue
            slot.set(converted)
            touched = true
        }
        // Changes are sent to viewers only when at least one slot was replaced.
        if (touched) menu.broadcastChanges()
    }
}
