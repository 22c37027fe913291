package dev.decimated.server.db

import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource
import dev.decimated.Decimated.Companion.LOG
import dev.decimated.server.DatabaseConfig
import dev.decimated.server.core.Server
import org.ktorm.database.Database
import org.ktorm.support.postgresql.PostgreSqlDialect
import org.postgresql.ds.PGSimpleDataSource
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger

/**
 * The mod's PostgreSQL access: a pooled connection, migrations on connect, and a worker pool that
 * runs queries off the main thread.
 *
 * When [connect] fails, [ready] stays false and no database work runs.
 */
object Db {
    /** Daemon worker threads for database calls, so the main thread never waits on the network. */
    val worker: ExecutorService = Executors.newFixedThreadPool(4, object : ThreadFactory {
        private val n = AtomicInteger()

        // Daemon threads don't keep the JVM alive. Work that must finish at shutdown goes through
        // saveOnShutdown.
        override fun newThread(r: Runnable): Thread =
            Thread(r, "Decimated database ${n.incrementAndGet()}").apply { isDaemon = true }
    })
    private var pool: HikariDataSource? = null

    /**
     * Written here but read from the main thread and the worker threads.
     */
    @Volatile
    var database: Database? = null
        private set

    val ready get() = database != null

    /**
     * Connects with [config] and applies pending migrations.
     * False when that fails; the error is logged.
     */
    fun connect(config: DatabaseConfig): Boolean {
        // Releases any earlier pool first, so ready stays false until this attempt succeeds.
        close()
        return try {
            val source = PGSimpleDataSource()
            source.setURL(config.url)
            source.user = config.user
            source.password = config.password

            // Send string parameters untyped so PostgreSQL infers their type from the query.
            source.setProperty("stringtype", "unspecified")

            // Pooled connections with short timeouts, so an unreachable database fails fast.
            val pooled = HikariConfig()
            pooled.dataSource = source
            pooled.maximumPoolSize = config.poolSize
            pooled.poolName = "decimated"
            pooled.connectionTimeout = 5_000
            // If no connection is made within 5s, the HikariDataSource constructor throws, and the
            // catch below handles it.
            pooled.initializationFailTimeout = 5_000

            val hikari = HikariDataSource(pooled)
            val db = Database.connect(hikari, dialect = PostgreSqlDialect())
            // Migrations run before database is assigned, so ready only turns true once the schema
            // is current.
            Migrations.run(db)
            pool = hikari
            database = db
            true
        } catch (e: Exception) {
            LOG.error("[Decimated] Couldn't connect to the database at {}: {}. Fix config/decimated/server.json and restart.",
                    config.url, e.message)
            close()
            false
        }
    }

    /**
     * Runs [block] on the database worker, then hands the result to [then] on the main thread.
     * If there is no database, nothing happens. A failure is logged and the callback does not run.
     */
    fun <T> async(what: String, block: (Database) -> T, then: (T) -> Unit = {}) {
        // The database is captured when the call is made. A later close or reconnect doesn't
        // change what this job uses.
        val db = database ?: return
        worker.execute {
            val result = try {
                block(db)
            } catch (e: Exception) {
                LOG.warn("[Database] {} failed: {}", what, e.toString())
                return@execute
            }
            // Results go back through the server executor to run on the main thread. Exceptions
            // from then are logged here instead of propagating.
            Server.mc.execute {
                try {
                    then(result)
                } catch (e: Exception) {
                    LOG.warn("[Database] After {}: {}", what, e.toString())
                }
            }
        }
    }

    /** [async] without a callback. */
    fun later(what: String, block: (Database) -> Unit) = async(what, block)

    /**
     * Runs [block] on the calling thread and returns its result. Returns null when there is no
     * database; on failure, logs and returns null.
     */
    fun <T> now(what: String, block: (Database) -> T): T? {
        // Blocks the caller for the whole query, unlike async.
        val db = database ?: return null
        return try {
            block(db)
        } catch (e: Exception) {
            LOG.warn("[Database] {} failed: {}", what, e.toString())
            null
        }
    }

    /**
     * Runs [block] on the database worker and waits for it, giving up once the wait takes longer
     * than [limitMs]. [ServerWatchdog] keeps being ticked while waiting.
     */
    fun saveOnShutdown(what: String, limitMs: Long = 20_000, block: (Database) -> Unit) {
        val db = database ?: return
        val job = worker.submit {
            try {
                block(db)
            } catch (e: Exception) {
                LOG.warn("[Database] {} failed: {}", what, e.toString())
            }
        }
        // The deadline is only checked after a 200ms poll times out, so the wait can overrun by up
        // to one poll. The job is not cancelled when waiting stops.
        val deadline = System.currentTimeMillis() + limitMs
        while (true) {
            ServerWatchdog.tick()
            try {
                job.get(200, TimeUnit.MILLISECONDS)
                return
            } catch (e: TimeoutException) {
                if (System.currentTimeMillis() > deadline) {
                    LOG.warn("[Database] {} took over {}ms; shutting down without waiting", what, limitMs)
                    return
                }
            } catch (e: Exception) {
                LOG.warn("[Database] {} failed: {}", what, e.toString())
                return
            }
        }
    }

    fun close() {
        // Cleared before the pool closes, so new async and now calls return immediately. Jobs
        // already holding the old database may still fail.
        database = null
        pool?.close()
        pool = null
    }
}
