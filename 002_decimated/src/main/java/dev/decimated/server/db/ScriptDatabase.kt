package dev.decimated.server.db

import com.caoccao.javet.values.reference.V8ValueFunction

import dev.decimated.server.ServerScripts

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException

import org.ktorm.database.Database
import org.ktorm.schema.Table

/**
 * The database handle scripts get. It's Ktorm underneath: [ktorm] is the configured database, and raw SQL
 * runs on its connections. Statements use `?` placeholders. Values:
 * - json/jsonb columns, arrays, and numerics come back as strings, lists, and numbers.
 * - integers are exact up to ±2^53; anything larger comes back as a string.
 * - timestamps and dates come back as epoch-ms numbers.
 * - NULL comes back as null.
 */
class ScriptDatabase {
    /** Whether the database is ready. */
    fun ready(): Boolean = Db.ready

    /** The Ktorm database behind this handle. */
    val ktorm: Database? get() = Db.database

    /** The server-owned table handles, keyed by name, ready to use with [ktorm]. */
    val tables: Map<String, Table<*>> by lazy {
        // Built on first access, then the same map is returned each time.
        mapOf(
            "players" to Players,
            "kills" to Kills,
            "clans" to Clans,
            "clanMembers" to ClanMembers,
            "homes" to Homes,
            "graves" to Graves,
            "lootChests" to LootChests,
            "lootStorage" to LootStorage,
            "questProgress" to QuestProgress,
            "places" to Places,
            "traps" to Traps,
        )
    }

    /** Run a query; blocks until it returns. Rows are maps of column → value. */
    fun query(sql: String, params: List<Any?>?): List<Map<String, Any?>> = withDb { db ->
        try {
            // Joins the caller's open transaction if there is one; otherwise borrows a fresh
            // connection.
            val tx = db.transactionManager.currentTransaction
            val connection = tx?.connection ?: db.transactionManager.newConnection()
            try {
                runQuery(connection, sql, params)
            } finally {
                // Close only a connection opened here. A transaction's connection must stay open
                // for its later statements and its commit.
                if (tx == null) connection.close()
            }
        } catch (e: SQLException) {
            // The translator may swap the SQLException for another exception. Without one, the
            // original is rethrown.
            throw (db.exceptionTranslator?.invoke(e) ?: e)
        }
    }

    /** Run an insert/update/delete; returns the affected-row count. Blocks until it returns. */
    fun execute(sql: String, params: List<Any?>?): Int = withDb { db ->
        try {
            val tx = db.transactionManager.currentTransaction
            val connection = tx?.connection ?: db.transactionManager.newConnection()
            try {
                runUpdate(connection, sql, params)
            } finally {
                if (tx == null) connection.close()
            }
        } catch (e: SQLException) {
            throw (db.exceptionTranslator?.invoke(e) ?: e)
        }
    }

    /** Run [fn] inside a transaction: every query/execute it makes joins it, and it commits when fn
     * returns — or rolls back if fn throws, propagating the error. Nests (inner calls join the outer). */
    fun transaction(fn: V8ValueFunction) = withDb { db ->
        val outer = db.transactionManager.currentTransaction
        // Only the outermost call opens a transaction. Nested calls run inside the outer one.
        val tx = outer ?: db.transactionManager.newTransaction(isolation = null)
        var failed: Throwable? = null
        try {
            fn.callVoid(null, *emptyArray<Any?>())
        } catch (e: SQLException) {
            val translated = db.exceptionTranslator?.invoke(e) ?: e
            failed = translated; throw translated
        } catch (e: Throwable) {
            failed = e; throw e
        } finally {
            // Only the call that opened the transaction commits or rolls it back. An inner failure
            // still propagates, so the outer call rolls everything back.
            if (outer == null) try {
                if (failed == null) tx.commit() else tx.rollback()
            } finally {
                // Runs even if commit or rollback throws, so the connection is always released.
                tx.close()
            }
        }
    }

    /** Run a query off the server thread; `callback(err, rows)` runs on the server thread. */
    fun queryAsync(sql: String, params: List<Any?>?, callback: V8ValueFunction) =
        later(callback) { query(sql, params) }

    /** Run an insert/update/delete off the server thread; `callback(err, affectedRows)` runs on the server thread. */
    fun executeAsync(sql: String, params: List<Any?>?, callback: V8ValueFunction) =
        later(callback) { execute(sql, params) }

    /** Run [work] on the database worker, then hand `callback(err, result)` back on the server thread. */
    private fun <T> later(callback: V8ValueFunction, work: () -> T) {
        // Keep an owned clone of the callback for the later hand-back. `use` closes it after the
        // single call.
        val clone = callback.toClone<V8ValueFunction>()
        // Captured now, so the hand-back is tied to the script generation current when the work
        // was queued.
        val gen = ServerScripts.generation
        Db.worker.execute {
            // every Throwable from work lands in `result`
            val result = runCatching(work)
            ServerScripts.onServerThread(gen) {
                clone.use { fn ->
                    val e = result.exceptionOrNull()
                    // On success the callback gets (null, result). On failure it gets (message,
                    // null), using toString() when the message is null.
                    if (e == null) fn.callVoid(null, null, result.getOrNull())
                    else fn.callVoid(null, e.message ?: e.toString(), null)
                }
            }
        }
    }

    // ── internals ─────────────────────────────────────────────────────────────

    private fun <T> withDb(block: (Database) -> T): T = block(
        Db.database ?: throw IllegalStateException("The database isn't connected (see config/decimated/server.json)")
    )

    private fun bind(statement: PreparedStatement, params: List<Any?>?) {
        // A null list binds nothing, so the SQL must then have no placeholders.
        params?.forEachIndexed { i, p ->
            val value = when (p) {
                // JS numbers arrive as doubles; bind whole ones as integers so int columns accept them
                is Double -> if (p % 1.0 == 0.0 && kotlin.math.abs(p) < 9.0e15) p.toLong() else p
                is Float -> p.toDouble()
                else -> p
            }
            // JDBC parameter indexes start at 1. For example, 3.0 binds as 3L, while 3.5 and 1e16
            // stay doubles.
            statement.setObject(i + 1, value)
        }
    }

    private fun runQuery(connection: Connection, sql: String, params: List<Any?>?): List<Map<String, Any?>> =
        connection.prepareStatement(sql).use { ps ->
            bind(ps, params)
            // Both the result set and the statement are closed, even if row mapping throws.
            ps.executeQuery().use { rs -> rows(rs) }
        }

    private fun runUpdate(connection: Connection, sql: String, params: List<Any?>?): Int =
        connection.prepareStatement(sql).use { ps ->
            bind(ps, params)
            ps.executeUpdate()
        }

    private fun rows(rs: ResultSet): List<Map<String, Any?>> {
        val meta = rs.metaData
        // Labels honour `AS` aliases. If two columns share a label, the later one overwrites the
        // earlier in each row.
        val names = (1..meta.columnCount).map { meta.getColumnLabel(it) }
        val out = ArrayList<Map<String, Any?>>()
        while (rs.next()) {
            // Keeps the columns in select order.
            val row = LinkedHashMap<String, Any?>(names.size)
            names.forEachIndexed { i, name -> row[name] = scriptValue(rs.getObject(i + 1)) }
            out.add(row)
        }
        return out
    }

    /** Map a driver value to something a V8 call can accept. */
    private fun scriptValue(value: Any?): Any? = when (value) {
        // Arrays recurse through this mapping, so their elements follow the same rules.
        null -> null
        is java.util.UUID -> value.toString()
        is java.sql.Timestamp -> value.time.toDouble()
        is java.time.OffsetDateTime -> value.toInstant().toEpochMilli().toDouble()
        is java.sql.Date -> value.time.toDouble()
        // a Long lands as a JS double up to ±2^53 — beyond that, hand back the exact digits
        is Long -> if (kotlin.math.abs(value) < 9_007_199_254_740_992L) value.toDouble() else value.toString()
        is Int, is Short, is Byte -> (value as Number).toDouble()
        is java.math.BigDecimal -> value.toDouble()
        // json/jsonb columns hand back a PGobject — pass on its raw text
        is org.postgresql.util.PGobject -> value.value
        is java.sql.Array -> (value.array as Array<*>).map { scriptValue(it) }
        else -> value
    }
}
