package dev.decimated.server.game

import dev.decimated.server.core.Server
import dev.decimated.server.db.Db

/**
 * A player's kills, deaths and balance.
 *
 * They are read from the database off the server thread by [PlayerStats.refresh] and kept for online players.
 */
object PlayerStats {

    /**
     * @property kills the player's counted kills.
     * @property deaths times the player died.
     * @property coins the player's balance, as we last read it.
     */
    data class Numbers(val kills: Int, val deaths: Int, val coins: Long)

    private val numbers = HashMap<String, Numbers>()

    fun get(uuid: String) = numbers[uuid]

    fun forget(uuid: String) {
        numbers.remove(uuid)
    }

    fun refresh(uuids: List<String> = Server.players().map { it.uuidString }) {
        // With nothing to read, no database job is queued.
        if (uuids.isEmpty()) return

        Db.async("Refreshing player stats",
            { db -> Triple(Profiles.balances(db, uuids), Killboard.countKills(db, uuids), Stats.countDeaths(db, uuids)) },
        ) { (balances, kills, deaths) ->
            for (uuid in uuids) {
                // The result arrives later. Anyone who left in the meantime is skipped, so an
                // earlier forget is not undone.
                val player = Server.player(uuid) ?: continue
                val balance = balances[uuid]
                // With no balance there is no profile yet. The join is recorded again and the
                // stats stay unset until a later refresh.
                if (balance == null) {
                    Profiles.recordJoin(uuid, player.playerName, player.experienceLevel)
                    continue
                }
                numbers[uuid] = Numbers(kills[uuid] ?: 0, deaths[uuid] ?: 0, balance)
            }
        }
    }
}
