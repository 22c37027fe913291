package dev.decimated.server.game

import dev.decimated.server.db.Db
import dev.decimated.server.db.Players
import java.time.Instant
import org.ktorm.database.Database
import org.ktorm.dsl.and
import org.ktorm.dsl.associate
import org.ktorm.dsl.eq
import org.ktorm.dsl.from
import org.ktorm.dsl.greaterEq
import org.ktorm.dsl.inList
import org.ktorm.dsl.map
import org.ktorm.dsl.minus
import org.ktorm.dsl.plus
import org.ktorm.dsl.select
import org.ktorm.dsl.update
import org.ktorm.dsl.where
import org.ktorm.support.postgresql.ilike

/**
 * Player persistence — levels, coin balances and carried conditions, stored in Postgres.
 * Work runs through [Db.async] and [Db.later].
 *
 * Convention: in raw SQL the `uuid` column is always passed as a String to a `::uuid` cast.
 */
object Profiles {

    /** Coins a brand-new player starts with, on first ever join. */
    const val STARTING_BALANCE = 0L

    /**
     * Called on join. Inserts a row for first-timers and reports `true`, or
     * updates the existing row's name, level, last_seen and highest_level and
     * reports `false`.
     */
    fun recordJoin(uuid: String, name: String, level: Int, then: (firstJoin: Boolean) -> Unit = {}) {
        Db.async("Recording a join", { db ->
            db.useTransaction { tx ->
                val inserted = tx.connection.prepareStatement(
                    """INSERT INTO players (uuid, name, level, highest_level, balance)
                       VALUES (?::uuid, ?, ?, ?, ?) ON CONFLICT (uuid) DO NOTHING"""
                ).use { st ->
                    st.setString(1, uuid)
                    st.setString(2, name)
                    st.setInt(3, level)
                    // A new row starts with highest_level equal to the joining level.
                    st.setInt(4, level)
                    st.setLong(5, STARTING_BALANCE)
                    // With ON CONFLICT DO NOTHING an existing uuid affects 0 rows, so a count of 1
                    // means this is the player's first row.
                    st.executeUpdate() == 1
                }
                // The insert attempt and this update share one transaction, so a returning player
                // gets exactly one of the two writes.
                if (!inserted) {
                    tx.connection.prepareStatement(
                        """UPDATE players SET name = ?, level = ?, last_seen = now(),
                           highest_level = GREATEST(highest_level, ?) WHERE uuid = ?::uuid"""
                    ).use { st ->
                        st.setString(1, name)
                        st.setInt(2, level)
                        // GREATEST keeps highest_level from dropping when the player rejoins at a
                        // lower level, e.g. stored 12 and joining at 7 leaves 12.
                        st.setInt(3, level)
                        st.setString(4, uuid)
                        st.executeUpdate()
                    }
                }
                inserted
            }
        }, then)
    }

    /**
     * Raise the player's persisted `highest_level` to [level] if it's higher,
     * inside a transaction. [then] receives the value it held *before*, or
     * null if the player has no row.
     */
    fun raiseHighestLevel(uuid: String, level: Int, then: (previousMax: Int?) -> Unit) {
        Db.async("Raising the highest level", { db ->
            db.useTransaction { tx ->
                val previous = tx.connection.prepareStatement(
                    "SELECT highest_level FROM players WHERE uuid = ?::uuid FOR UPDATE"
                ).use { st ->
                    st.setString(1, uuid)
                    // FOR UPDATE locks the row until commit, so two concurrent raises run one
                    // after the other and the second reads the first one's value. No row gives
                    // null.
                    st.executeQuery().use { if (it.next()) it.getInt(1) else null }
                }
                // Only a strictly higher level is written, and a missing row is never created
                // here.
                if (previous != null && level > previous) {
                    tx.connection.prepareStatement(
                        "UPDATE players SET highest_level = ? WHERE uuid = ?::uuid"
                    ).use { st ->
                        st.setInt(1, level)
                        st.setString(2, uuid)
                        st.executeUpdate()
                    }
                }
                // The value from before the raise, e.g. 10 when raising to 15, lets the caller see
                // whether a new maximum was reached.
                previous
            }
        }, then)
    }

    /** Persist level + last_seen at disconnect. */
    fun recordQuit(uuid: String, level: Int) {
        Db.later("Recording a quit") { db ->
            db.update(Players) {
                set(it.level, level)
                set(it.lastSeen, Instant.now())
                where { it.uuid eq uuid.uuid() }
            }
        }
    }

    /** Save a player's level right away. */
    fun recordLevel(uuid: String, level: Int) {
        Db.later("Recording a level") { db ->
            db.update(Players) {
                set(it.level, level)
                where { it.uuid eq uuid.uuid() }
            }
        }
    }

   fun addCoins(uuid: String, amount: Long, then: () -> Unit = {}) {
    // A zero amount returns at once, and then is not called in that case.
    if (amount == 0L) return
    // The sum is computed in SQL rather than from a balance read earlier, so concurrent adds each
    // take effect.
    Db.async("Adding coins", { db ->
        db.update(Players) {
            set(it.balance, it.balance + amount)
            where { it.uuid eq uuid.uuid() }
        }
    }, { then() })
}

    /**
     * Atomically deduct [amount] coins. [then] gets `true` only if there were
     * enough coins — affordability is decided by the same guarded UPDATE
     * that charges them, not by any earlier balance read. Without a ready
     * database [then] gets `false` at once.
     */
 fun spendCoins(uuid: String, amount: Long, then: (ok: Boolean) -> Unit) {
    // This returns before any database work, so then runs on the calling thread.
    if (!Db.ready) { then(false); return }
    // The WHERE clause is the balance check. With balance 30 and amount 50 no row matches and then
    // gets false. With balance 50 it matches and the balance becomes 0.
    Db.async("Spending coins", { db ->
        db.update(Players) {
            set(it.balance, it.balance - amount)
            where { (it.uuid eq uuid.uuid()) and (it.balance greaterEq amount) }
        } == 1
    }, then)
}

    /** Overwrite a player's balance. */
    fun setBalance(uuid: String, amount: Long, then: () -> Unit = {}) {
        // This replaces the stored balance outright. An unknown uuid matches no row and nothing
        // changes.
        Db.async("Setting a balance", { db ->
            db.update(Players) {
                set(it.balance, amount)
                where { it.uuid eq uuid.uuid() }
            }
        }, { then() })
    }

    /** Read the player's stored infection seconds. No row → null. */
    fun getInfectedSeconds(uuid: String, then: (Int?) -> Unit) {
        Db.async("Reading an infection", { db ->
            db.from(Players).select(Players.infectedSeconds)
                .where { Players.uuid eq uuid.uuid() }
                .map { it[Players.infectedSeconds] }
                .firstOrNull()
        }, then)
    }

    /** Persist (or clear, with null) the player's infection seconds. */
    fun setInfectedSeconds(uuid: String, seconds: Int?) {
        // Passing null stores NULL in the column.
        Db.later("Saving an infection") { db ->
            db.update(Players) {
                set(it.infectedSeconds, seconds)
                where { it.uuid eq uuid.uuid() }
            }
        }
    }

    /** Status conditions a player carries between sessions. */
    data class Conditions(val thirst: Double, val bleeding: Boolean, val brokenLeg: Boolean)

    /** Read a player's carried conditions. Null columns read as full thirst and no injuries; no row → null. */
    fun getConditions(uuid: String, then: (Conditions?) -> Unit) {
        Db.async("Reading conditions", { db ->
            db.from(Players)
                .select(Players.thirst, Players.bleeding, Players.brokenLeg)
                .where { Players.uuid eq uuid.uuid() }
                .map { row ->
                    Conditions(
                        row[Players.thirst] ?: 100.0,
                        row[Players.bleeding] ?: false,
                        row[Players.brokenLeg] ?: false,
                    )
                }
                .firstOrNull()
        }, then)
    }

    /** Persist the given conditions; null arguments are left unchanged, and nothing runs if all are null. */
    fun saveConditions(uuid: String, thirst: Double? = null, bleeding: Boolean? = null, brokenLeg: Boolean? = null) {
        // With every argument null there would be no column to set.
        if (thirst == null && bleeding == null && brokenLeg == null) return
        Db.later("Saving conditions") { db ->
            db.update(Players) {
                // Each condition is written only when given, so the others keep their stored
                // values.
                if (thirst != null) set(it.thirst, thirst)
                if (bleeding != null) set(it.bleeding, bleeding)
                if (brokenLeg != null) set(it.brokenLeg, brokenLeg)
                where { it.uuid eq uuid.uuid() }
            }
        }
    }

    /**
     * Balances for a set of players, keyed by uuid string; a missing balance
     * reads as 0. An empty list gives an empty map without a query.
     */
    fun balances(db: Database, uuids: List<String>): Map<String, Long> {
        // Returning here also avoids building an empty IN list.
        if (uuids.isEmpty()) return emptyMap()
        return db.from(Players)
            .select(Players.uuid, Players.balance)
            .where { Players.uuid inList uuids.map { id -> id.uuid() } }
            .associate { row -> row[Players.uuid].toString() to (row[Players.balance] ?: 0L) }
    }

    /** Case-insensitive name lookup giving (uuid, name), or null; `%` and `_` in the name are escaped. */
    fun uuidByName(db: Database, name: String): Pair<String, String>? =
        db.from(Players)
            .select(Players.uuid, Players.name)
            .where { Players.name ilike name.replace("%", "\\%").replace("_", "\\_") }
            .map { row -> row[Players.uuid].toString() to (row[Players.name] ?: name) }
            .firstOrNull()
}
