/*
 * Hands out the configured starter items on first join and on respawn, with one 15 minute cooldown
 * per player uuid. Because firstJoin starts the cooldown, a death soon after joining gives
 * nothing.
 */
package dev.decimated.server.game

import dev.decimated.server.core.Cooldowns
import dev.decimated.server.core.Events
import dev.decimated.server.core.Log
import dev.decimated.server.core.Server
import dev.decimated.server.core.Tasks
import net.minecraft.server.level.ServerPlayer
import net.neoforged.bus.api.EventPriority
import net.neoforged.neoforge.event.entity.player.PlayerEvent

// starter supplies on first join and on respawn, limited by a cooldown
object StarterKit {
    private val log = Log("StarterKit")
    private val cooldowns = Cooldowns()
    /**
     * 15 × 60 × 1000 = 900,000 ms.
     */
    private const val RESPAWN_COOLDOWN_MS = 15L * 60 * 1000

    private fun give(player: ServerPlayer) {
        for (sk in Economy.data.starterKit) {
            val id = sk.item
            // A missing amount means one, items that Economy.create can't build are skipped, and
            // whatever doesn't fit in the inventory is dropped at the player.
            val stack = Economy.create(id, sk.amount ?: 1) ?: continue
            if (!player.inventory.add(stack)) player.drop(stack, false)
        }
    }

    fun firstJoin(player: ServerPlayer) {
        give(player)
        cooldowns.start(player.uuidString, RESPAWN_COOLDOWN_MS)
        log.info("Gave ${player.playerName} their first starter kit")
    }

    // give a kit on respawn unless the cooldown is still running
    fun start() {
        Events.on(PlayerEvent.PlayerRespawnEvent::class.java, EventPriority.NORMAL) { event ->
            val player = event.entity as? ServerPlayer ?: return@on
            // wait a tick, then look the player up again
            Tasks.later(1) { Server.player(player.uuidString)?.let(::respawn) }
        }
    }

    private fun respawn(player: ServerPlayer) {
        val id = player.uuidString
        // A refused kit doesn't restart the cooldown, so it counts from the last kit given: with a
        // kit at minute 0, a death at 10 gets nothing and a death at 16 gets a kit.
        if (cooldowns.remaining(id) > 0) {
            Notices.notice(player, "&7No supplies this time. You died too recently.")
            return
        }
        give(player)
        cooldowns.start(id, RESPAWN_COOLDOWN_MS)
        Notices.notice(player, "&aYou found some basic supplies.")
    }
}
