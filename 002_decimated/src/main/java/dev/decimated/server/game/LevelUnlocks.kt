package dev.decimated.server.game

import dev.decimated.server.core.Log
import dev.decimated.server.core.Server
import dev.decimated.server.core.tell
import net.minecraft.server.level.ServerPlayer
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource

/**
 * Keeps the registered level unlocks and announces what a player gained on reaching a level:
 * a headline, a chat line per unlock and a sound.
 */
object LevelUnlocks {
    private val log = Log("Unlocks")

    class Unlock(val level: Int, val name: String, val description: String)

    private val unlocks = ArrayList<Unlock>()

    fun register(vararg added: Unlock) {
        unlocks += added
        // Kept sorted by level, so the headline names the lowest unlock reached. Equal levels keep
        // their registration order.
        unlocks.sortBy { it.level }
    }

    fun all(): List<Unlock> = unlocks

    private fun announce(player: ServerPlayer, reached: List<Unlock>) {
        val celebration = reached.firstOrNull() ?: return
        // With three unlocks this reads "<first> and 2 more".
        val subtitle = if (reached.size == 1) "&e${celebration.name}"
        else "&e${celebration.name} &7and ${reached.size - 1} more"
        Notices.headline(player, "&6&lUnlocked!", subtitle)
        for (unlock in reached) player.tell("&6&lUnlocked: &e${unlock.name} &7- ${unlock.description}")
        player.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.6f, 1.2f)
        log.info("${player.playerName} unlocked ${reached.joinToString(", ") { it.name }}")
    }

    /**
     * Call whenever a player's level updates. Level drops are ignored, and levels at or below the
     * persisted highest level are never announced again.
     */
    fun onLevelChanged(player: ServerPlayer, oldLevel: Int, newLevel: Int) {
        if (newLevel <= oldLevel || unlocks.isEmpty()) return
        Profiles.raiseHighestLevel(player.uuidString, newLevel) { before ->
            if (newLevel <= (before ?: oldLevel)) return@raiseHighestLevel
            val reached = unlocks.filter { it.level in ((before ?: oldLevel) + 1)..newLevel }
            // The player is looked up again by UUID, and nothing is announced if they have gone
            // offline.
            val online = Server.player(player.uuidString) ?: return@raiseHighestLevel
            if (reached.isNotEmpty()) announce(online, reached)
        }
    }
}
