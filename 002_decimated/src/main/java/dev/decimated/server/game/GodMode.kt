package dev.decimated.server.game

import dev.decimated.server.core.Events
import dev.decimated.server.core.Log
import dev.decimated.server.core.Server
import dev.decimated.server.core.Tasks
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.player.Player
import net.neoforged.bus.api.EventPriority
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent
import kotlin.math.max

/**
 * Invulnerability for staff — toggled by [toggle].
 *
 * Blocks all incoming damage and keeps a god's hunger and saturation topped up.
 */
object GodMode {

    private val log = Log("GodMode")

    /**
     * Uuid strings, kept only in memory.
     */
    private val gods = HashSet<String>() // uuid strings

    /** True if the player is currently in god mode. */
    fun isGod(player: Player): Boolean = gods.isNotEmpty() && player.stringUUID in gods

    /** Toggles god mode for the player and returns the new state. */
    fun toggle(player: ServerPlayer): Boolean {
        // add returns true here because the uuid was just found absent.
        val now = if (player.uuidString in gods) {
            gods.remove(player.uuidString)
            false
        } else {
            gods.add(player.uuidString)
        }
        log.info("God mode ${if (now) "on" else "off"} for ${player.playerName}")
        return now
    }

    fun start() {
        // Block all damage for a god.
        Events.on(LivingIncomingDamageEvent::class.java, EventPriority.HIGHEST) { e ->
            val victim = e.entity
            // HIGHEST cancels the damage before lower-priority listeners act on it.
            if (victim is Player && isGod(victim)) e.isCanceled = true
        }
        // Keep a god's hunger/saturation topped up.
        Tasks.repeat("God hunger", 20) {
            // Runs every 20 ticks.
            for (player in Server.players()) {
                if (!isGod(player)) continue
                player.foodData.foodLevel = 20
                // Saturation is only raised to 5, never lowered.
                player.foodData.setSaturation(max(player.foodData.saturationLevel, 5f))
            }
        }
    }
}
