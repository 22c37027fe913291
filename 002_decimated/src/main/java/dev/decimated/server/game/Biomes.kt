/*
 * Remembers each online player's last biome by UUID string and, every half second, posts a notice
 * when the biome at their block position differs. Entries are dropped when a player quits.
 */
package dev.decimated.server.game

import dev.decimated.server.core.Server
import dev.decimated.server.core.Tasks
import dev.decimated.server.core.Time
import dev.decimated.server.core.Util

import java.util.HashMap

// Biome transition notices: when a player walks into a different biome, say so.
object Biomes {
    private val lastBiome = HashMap<String, String>()

    fun start() {
        PlayerLifecycle.GameQuit.add(lastBiome::remove)

        Tasks.repeat("Biome notices", Time.seconds(0.5)) {
            for (player in Server.players()) {
                val level = player.level()
                val biome = Util.biomeAt(level, player.blockX, player.blockY, player.blockZ)
                // The first sample only stores the biome, since put returns null and the loop
                // continues.
                val previous = lastBiome.put(player.uuidString, biome) ?: continue
                if (previous != biome) notice(player, "&7Entering &a${Util.biomeName(biome)}")
            }
        }
    }
}
