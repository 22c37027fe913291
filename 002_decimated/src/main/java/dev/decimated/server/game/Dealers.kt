package dev.decimated.server.game

import dev.decimated.server.core.Log
import net.minecraft.server.level.ServerPlayer

/**
 * Turns the `economy.json` "dealers" map into NPCs, one per entry, named by the map's key.
 *
 * Each dealer's NPC is registered with [Npcs] under the key's id, so talking to her just opens
 * her shop ([Shop.openDealer]). Dealers with no name are skipped.
 */
object Dealers {

    private val log = Log("Dealers")

    /** Registers every dealer in `economy.json`. */
    fun start() {
        for ((id, dealer) in Economy.data.dealers) {
            // isBlank also catches names made only of spaces, so those dealers are skipped with a
            // warning too.
            if (dealer.name.isBlank()) {
                log.warn("Skipping dealer \"$id\" in economy.json: it needs a name")
                continue
            }
            // The key is lowercased for the NPC id, so keys that differ only in case end up with
            // the same id.
            Npcs.register(
                Npcs.Kind(
                    id = id.lowercase(),
                    name = dealer.name,
                    color = "&a",
                    profession = dealer.profession?.uppercase()
                ) { player: ServerPlayer -> Shop.openDealer(player, dealer) }
            )
        }
        log.info("Registered ${Economy.data.dealers.size} dealer NPC kind(s)")
    }
}
