/*
 * Keeps lifetime per-player counters in the players table, each one named by a Key entry that
 * carries its column. Writes are handed to Db.later or Db.async, so callers never wait on the
 * database. Reads pass their result to a callback. recordDeath folds the current life into the
 * longest life in one statement and then asks PlayerStats to refresh that player. addPlaytime
 * reads the online players and their game modes on the calling thread before queuing its updates.
 */
package dev.decimated.server.game

import dev.decimated.server.core.Server
import dev.decimated.server.db.Db
import dev.decimated.server.db.Players
import net.minecraft.world.level.GameType
import org.ktorm.database.Database
import org.ktorm.dsl.eq
import org.ktorm.dsl.associate
import org.ktorm.dsl.from
import org.ktorm.dsl.map
import org.ktorm.dsl.inList
import org.ktorm.dsl.plus
import org.ktorm.dsl.select
import org.ktorm.dsl.update
import org.ktorm.dsl.where
import org.ktorm.schema.Column

/**
 * Lifetime stats: persistent counters in the players table.
 */
object Stats {

    /**
     * add builds its SQL from the column's name, so each column here must belong to the players
     * table.
     */
    enum class Key(val column: Column<*>) {
        DEATHS(Players.deaths),
        PLAYTIME_SECONDS(Players.playtimeSeconds),
        CURRENT_LIFE_SECONDS(Players.currentLifeSeconds),
        LONGEST_LIFE_SECONDS(Players.longestLifeSeconds),
        NIGHTS_SURVIVED(Players.nightsSurvived),
        COINS_EARNED(Players.coinsEarned),
        TIMES_INFECTED(Players.timesInfected),
        INFECTIONS_CURED(Players.infectionsCured),
        TIMES_BLED(Players.timesBled),
        LEGS_BROKEN(Players.legsBroken),
        BANDAGES_USED(Players.bandagesUsed),
        MEDICINE_USED(Players.medicineUsed),
        DRINKS_DRUNK(Players.drinksDrunk),
        CANS_EATEN(Players.cansEaten),
    }

    data class Record(val name: String, val stats: Map<Key, Long>)

    /** Adds to a counter. Fire-and-forget. */
    fun add(uuid: String, key: Key, amount: Long = 1) {
        /**
         * A zero amount skips the database trip entirely; negative amounts still go through and
         * subtract.
         */
        if (amount == 0L) return
        Db.later("Adding to ${key.column.name}") { db ->
            db.useConnection { c ->
                c.prepareStatement("UPDATE players SET ${key.column.name} = ${key.column.name} + ? WHERE uuid = ?::uuid").use {
                    it.setLong(1, amount); it.setString(2, uuid); it.executeUpdate()
                }
            }
        }
    }

    /** A death closes out the current life, keeping the longest one. */
    fun recordDeath(uuid: String) {
        Db.async(
            "Recording a death",
            { db ->
                db.useConnection { c ->
                    c.prepareStatement("UPDATE players SET deaths = deaths + 1, longest_life_seconds = GREATEST(longest_life_seconds, current_life_seconds), current_life_seconds = 0 WHERE uuid = ?::uuid").use {
                        it.setString(1, uuid); it.executeUpdate()
                    }
                }
            },
            { PlayerStats.refresh(listOf(uuid)) },
        )
    }

    /** Adds playtime to every online player; current life only for survival and adventure players. */
    fun addPlaytime(seconds: Long) {
        // The player list is read here, not inside the queued job.
        val online = Server.players()
        if (online.isEmpty()) return
        val all = online.map { it.uuidString.uuid() }
        val surviving = online
            .filter {
                // Creative and spectator players gain playtime but not current-life seconds.
                it.gameMode.gameModeForPlayer == GameType.SURVIVAL ||
                    it.gameMode.gameModeForPlayer == GameType.ADVENTURE
            }
            .map { it.uuidString.uuid() }
        Db.later("Adding playtime") { db ->
            db.update(Players) {
                set(it.playtimeSeconds, it.playtimeSeconds + seconds)
                where { it.uuid inList all }
            }
            // Skips the second update when no one qualifies, avoiding an empty IN list.
            if (surviving.isNotEmpty()) db.update(Players) {
                set(it.currentLifeSeconds, it.currentLifeSeconds + seconds)
                where { it.uuid inList surviving }
            }
        }
    }

    /** One player's full stat record, off-thread. */
    fun get(uuid: String, then: (Record?) -> Unit) {
        Db.async(
            "Reading stats",
            { db ->
                db.from(Players).select().where { Players.uuid eq uuid.uuid() }.map { r ->
                    Record(r[Players.name] ?: "?", Key.entries.associateWith { (r[it.column] as? Number)?.toLong() ?: 0 })
                }.firstOrNull()
            },
            then,
        )
    }

    /** uuid -> deaths. */
    fun countDeaths(db: Database, uuids: List<String>): Map<String, Int> {
        // An empty list returns early, so no query with an empty IN list is sent.
        if (uuids.isEmpty()) return emptyMap()
        return db.from(Players).select(Players.uuid, Players.deaths)
            .where { Players.uuid inList uuids.map { it.uuid() } }
            .associate { it[Players.uuid].toString() to (it[Players.deaths] ?: 0) }
    }
}
