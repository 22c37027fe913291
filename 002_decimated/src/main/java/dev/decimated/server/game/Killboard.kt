/*
 * Writes kill rows to the Kills table and answers count queries over them. record pulls the UUID
 * and name strings from a ServerPlayer and delegates to recordOffline, which hands an insert
 * stamped with the current time to Db.later. The two per-killer counters give their query to
 * Db.async together with the callback then. countKills instead runs straight away on the Database
 * it is given and returns its map.
 */
package dev.decimated.server.game

import dev.decimated.server.db.Db
import dev.decimated.server.db.Kills
import java.time.Instant
import net.minecraft.server.level.ServerPlayer
import org.ktorm.database.Database
import org.ktorm.dsl.*

object Killboard {
    data class WeaponKills(val total: Int, val zombies: Int, val players: Int)

    fun record(killer: ServerPlayer, victimType: String, victimUuid: String? = null, victimName: String? = null, weapon: String? = null) {
        recordOffline(killer.getUuidString(), killer.getPlayerName(), victimType, victimUuid, victimName, weapon)
    }

    fun recordOffline(killerUuid: String, killerName: String, victimType: String, victimUuid: String? = null, victimName: String? = null, weapon: String? = null) {
        Db.later("Recording a kill") { db ->
            db.insert(Kills) {
                set(it.killerUuid, uuid(killerUuid))
                set(it.killerName, killerName)
                set(it.victimType, victimType)
                // Null optional arguments leave their columns out of the insert entirely.
                victimUuid?.let { u -> set(it.victimUuid, uuid(u)) }
                victimName?.let { n -> set(it.victimName, n) }
                set(it.killedAt, Instant.now())
                weapon?.let { w -> set(it.weapon, w) }
            }
        }
    }
    // The count is taken over one killer and victim pair, and the value is read from the first
    // column of the first row.
    fun countKillsOfPlayer(killerUuid: String, victimUuid: String, then: (Int) -> Unit) {
        Db.async("Counting kills", { db ->
            db.from(Kills).select(count()).where { (Kills.killerUuid eq uuid(killerUuid)) and (Kills.victimUuid eq uuid(victimUuid)) }
                .map { it.getInt(1) }.first()
        }, then)
    }
    fun countWeaponKills(killerUuid: String, weapon: String, then: (WeaponKills) -> Unit) {
        Db.async("Counting weapon kills", { db ->
            val m = db.from(Kills).select(Kills.victimType, count()).where { (Kills.killerUuid eq uuid(killerUuid)) and (Kills.weapon eq weapon) }
                .groupBy(Kills.victimType).associate { (it[Kills.victimType] ?: "") to it.getInt(2) }
            // Grouped counts such as ZOMBIE 3, ZOMBIE_VILLAGER 1, PLAYER 2 and SKELETON 4 give a
            // total of 10, 4 zombies and 2 players. Rows with a null victim type are keyed "" and
            // count only toward the total.
            WeaponKills(total = m.values.sum(), zombies = (m["ZOMBIE"] ?: 0) + (m["ZOMBIE_VILLAGER"] ?: 0), players = m["PLAYER"] ?: 0)
        }, then)
    }

    fun countKills(db: Database, uuids: List<String>): Map<String, Int> {
        // An empty list returns without querying. Killers who have no rows are missing from the
        // result rather than mapped to zero.
        if (uuids.isEmpty()) return emptyMap()
        return db.from(Kills).select(Kills.killerUuid, count()).where { Kills.killerUuid inList uuids.map { uuid(it) } }
            .groupBy(Kills.killerUuid).associate { it[Kills.killerUuid].toString() to it.getInt(2) }
    }
}
