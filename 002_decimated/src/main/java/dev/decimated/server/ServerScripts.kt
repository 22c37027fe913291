package dev.decimated.server

import dev.decimated.Decimated
import dev.decimated.script.NativeLoader
import dev.decimated.script.ScriptRuntime
import dev.decimated.script.ScriptWatcher
import dev.decimated.server.core.Perms
import dev.decimated.server.db.ScriptDatabase
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import net.minecraft.network.chat.Component
import net.minecraft.server.MinecraftServer
import net.neoforged.fml.loading.FMLPaths

/**
 * Keeps one [ScriptRuntime] alive for the server's scripts, the `.js` files in the
 * configured scripts folder.
 *
 * On start and on every reload the entry file runs and the `load` event fires.
 */
object ServerScripts {
    /** Bumped by [reload] to drop callbacks still queued for the previous runtime. */
    @Volatile
    var generation = 0
        private set

    var runtime: ScriptRuntime? = null
        private set

    lateinit var server: MinecraftServer
        private set
    private var config: ServerConfig? = null

    var lastError: String? = null
        private set
    private var watcher: ScriptWatcher? = null
    private var ticks = 0

    /**
     * The Decimated runtime injected around the scripts. The database methods ship as a
     * `Promise` API plus `*Sync` variants for the blocking case. Game state (coins, items,
     * safe zones) goes through [ScriptGame] as callbacks; this shim promisifies it.
     */
    private val PRELUDE = """
        globalThis.database = Object.freeze({
          ready: () => db.ready(),
          query: (sql, ...params) => new Promise((resolve, reject) =>
            db.queryAsync(sql, params, (error, rows) => (error ? reject(new Error(error)) : resolve(rows)))),
          execute: (sql, ...params) => new Promise((resolve, reject) =>
            db.executeAsync(sql, params, (error, count) => (error ? reject(new Error(error)) : resolve(count)))),
          querySync: (sql, ...params) => db.query(sql, params),
          executeSync: (sql, ...params) => db.execute(sql, params),
          transaction: (fn) => db.transaction(fn),
          get ktorm() { return db.ktorm; },
          get tables() { return db.tables; },
        });
        const promised = (call) => (...args) => new Promise((resolve, reject) =>
          call(...args, (error, value) => (error ? reject(new Error(error)) : resolve(value))));
        globalThis.game = Object.freeze({
          notice: (player, text) => gameApi.notice(player, text),
          headline: (player, title, subtitle = "", stayTicks = 60) => gameApi.headline(player, title, subtitle, stayTicks),
          announce: (text) => gameApi.announce(text),
          sendToMod: (player, event, data) => gameApi.sendToMod(player ?? null, event, data === undefined ? null : JSON.stringify(data)),
          itemIds: () => [...gameApi.itemIds()],
          giveItem: (player, id, amount = 1) => gameApi.giveItem(player, id, amount),
          isAdmin: (player) => gameApi.isAdmin(player),
          safeZone: (player) => gameApi.safeZone(player) ?? null,
          questProgress: (player, type, target = null, amount = 1) => gameApi.questProgress(player, type, target, amount),
          coins: promised((player, cb) => gameApi.coinsAsync(player, (e, v) => cb(e, v == null ? v : Number(v)))),
          addCoins: promised((player, amount, cb) => gameApi.addCoinsAsync(player, amount, cb)),
          spendCoins: promised((player, amount, cb) => gameApi.spendCoinsAsync(player, amount, cb)),
        });
    """.trimIndent()

    fun start(server: MinecraftServer, config: ServerConfig) {
        this.server = server
        // Stored before reload(), which returns early while config is null and hands server to the
        // scripts.
        this.config = config
        reload()
    }

    /** (Re)load every script. Returns null on success, else the error for the chat. */
    fun reload(): String? {
        // Tear down the old runtime first, and bump the generation so anything from it
        // still on the queue no-ops against the freshly built runtime.
        stop()
        generation++
        val config = this.config ?: return "The server hasn't started yet"
        return try {
            val nativeDir = FMLPaths.GAMEDIR.get().resolve("decimated").resolve("natives")
            // A failed check throws, and the catch returns its message as the chat error.
            check(NativeLoader.ensure(nativeDir)) { "The script engine isn't available" }

            val dir = config.scriptsFolder
            val entry = dir.resolve(config.scriptsEntry)
            // An existing entry file is never overwritten. The example is copied only when it is
            // missing.
            if (!Files.exists(entry)) {
                Files.createDirectories(dir)
                Decimated::class.java.getResourceAsStream("/defaults/index.js")!!.use { Files.copy(it, entry) }
                Decimated.LOG.info("[Decimated] Wrote an example script to {}", entry)
            }
            // Hand the script author the API's types, and let `checkJs` catch misuse.
            Decimated::class.java.getResourceAsStream("/defaults/decimated.d.ts")?.use {
                // Overwritten on every reload, so edits to this file don't last. Skipped when the
                // resource is absent.
                Files.copy(it, dir.resolve("decimated.d.ts"), StandardCopyOption.REPLACE_EXISTING)
            }
            val jsconfig = dir.resolve("jsconfig.json")
            // Written only when absent, so the author's own jsconfig survives reloads.
            if (!Files.exists(jsconfig)) {
                Files.writeString(
                    jsconfig,
                    """
                    {
                      "compilerOptions": { "checkJs": true, "target": "es2022", "module": "commonjs", "lib": ["es2022"] },
                      "include": ["*.js", "decimated.d.ts"]
                    }
                    """.trimIndent() + "\n",
                )
            }

            // These globals must be set before the prelude runs, since it reads db and gameApi
            // when it builds database and game.
            val rt = ScriptRuntime("server", dir.toFile())
            rt.set("server", server)
            rt.set("db", ScriptDatabase())
            rt.set("decimated", ScriptApi)
            rt.set("gameApi", ScriptGame)
            // Published before the prelude and entry file run, so if either throws, the stop() in
            // the catch still closes this half-built runtime.
            runtime = rt
            rt.run(PRELUDE, "decimated/prelude.js")
            rt.runFile(entry.toFile())
            // Fired only after the entry file has run, so handlers it registered see the event.
            rt.emit("load")
            Decimated.LOG.info("[Decimated] Server scripts running ({})", entry.fileName)
            lastError = null
            null
        } catch (e: Throwable) {
            Decimated.LOG.error("[Decimated] Couldn't load the server scripts", e)
            // Closes whatever the failed attempt left up and drops any commands its scripts
            // registered, so a broken reload leaves runtime null, not half-loaded.
            stop()
            (e.message ?: e.toString()).also { lastError = it }
        }
    }

    /** A server tick event: pump the runtime, fire `tick`, and watch the folder. */
    fun tick() {
        // Once a second, check whether any script source changed, and reload if so.
        if (++ticks % 20 == 0) {
            config?.scriptsFolder?.let { dir ->
                val w = watcher ?: ScriptWatcher(dir).also { watcher = it }
                if (w.changed()) {
                    // Runs inside the tick, so the pump below already works on the new runtime, or
                    // is skipped if the reload failed.
                    val error = reload()
                    val summary = if (error == null) "reloaded" else "reload failed: $error"
                    Decimated.LOG.info("[Decimated] Scripts changed on disk: {}", summary)
                    tellAdmins(if (error == null) "§7[Decimated] Scripts reloaded." else "§c[Decimated] Script reload failed: $error")
                }
            }
        }
        // Null before start and after a failed reload. Then the tick only does the folder check.
        val rt = runtime ?: return
        rt.pump()
        rt.emit("tick")
    }

    private fun tellAdmins(message: String) {
        // Only reached after start() has set both config and server, so the lateinit is
        // initialized here.
        for (player in server.playerList.players) {
            if (Perms.has(player, Perms.ADMIN)) player.sendSystemMessage(Component.literal(message))
        }
    }

    /** Close the runtime and drop the script-registered commands. */
    fun stop() {
        ScriptCommands.clear()
        runtime?.close()
        runtime = null
    }

    /**
     * Run [task] on the server runtime's thread, dropped if it was queued under the
     * runtime since replaced by a reload — so a callback can't fire against one already
     * closed.
     */
    fun onServerThread(forGeneration: Int, task: () -> Unit) {
        // Also dropped when no runtime is up.
        if (forGeneration == generation) runtime?.later(task)
    }
}
