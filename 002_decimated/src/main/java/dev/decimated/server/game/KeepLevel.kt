package dev.decimated.server.game

import dev.decimated.server.core.Log
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket
import net.minecraft.server.level.ServerPlayer

/**
 * Remembers a player's experience level at the moment of death and gives it
 * back after they respawn. Only applied if the level is lower than the
 * remembered one.
 */
object KeepLevel {

    private val log = Log("KeepLevel")
    /**
     * Level and progress at death, one entry per player; a later death overwrites it.
     */
    private val atDeath = HashMap<String, Pair<Int, Float>>()

    fun remember(player: ServerPlayer) {
        atDeath[player.uuidString] = player.experienceLevel to player.experienceProgress
    }

    fun restore(player: ServerPlayer) {
        // Removing the entry means each death restores at most once.
        val (level, progress) = atDeath.remove(player.uuidString) ?: return
        // The player may have gained levels after respawning; never take any away.
        if (player.experienceLevel > level) return
        // At the same level, restore only when the current progress is lower.
        if (player.experienceLevel == level && player.experienceProgress >= progress) return
        player.setExperienceLevels(level)
        // Keep the progress below a full level.
        player.experienceProgress = progress.coerceIn(0f, 0.999f)
        // Tell the client about the restored level and progress.
        player.connection.send(
            ClientboundSetExperiencePacket(
                player.experienceProgress, player.totalExperience, player.experienceLevel
            )
        )
        log.debug("Gave ${player.playerName} their level $level back after respawning")
    }
}
