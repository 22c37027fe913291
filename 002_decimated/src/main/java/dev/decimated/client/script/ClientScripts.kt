package dev.decimated.client.script

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import dev.decimated.Decimated
import dev.decimated.client.Client
import dev.decimated.client.ClientEvents
import dev.decimated.client.Feature
import dev.decimated.client.gfx.Game
import dev.decimated.client.gfx.Hud
import dev.decimated.client.gfx.Look
import dev.decimated.client.net.Http
import dev.decimated.client.net.Signing
import dev.decimated.script.NativeLoader
import dev.decimated.script.ScriptRuntime
import dev.decimated.script.ScriptWatcher
import net.minecraft.client.gui.screens.Screen
import org.lwjgl.glfw.GLFW
import java.io.Serializable
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Runs the server's published JavaScript on the client, next to any scripts the player wrote themselves.
 *
 * The server's scripts are downloaded, checked against their signature and cached; the player's own scripts live in
 * [localDir] and are reloaded with Ctrl + R in game or when the folder changes. Both run in one runtime that gets the
 * game's events forwarded to it.
 */
object ClientScripts : Feature() {

    /** The player's own scripts: `scripts/index.js` here. */
    val localDir: Path = Client.DIR.resolve("scripts")

    private val cacheDir = Client.DIR.resolve("script-cache")
    private val gson = Gson()

    /** Whatever is running right now, or null when there's nothing to run. */
    var runtime: ScriptRuntime? = null
        private set

    /** What went wrong the last time the scripts were (re)loaded, or null once they loaded fine. */
    var lastError: String? = null
        private set

    /** The hash of the server scripts that are running, or null when there aren't any. */
    var serverVersion: String? = null
        private set

    /** A load is already running, so a second one isn't started on top of it. */
    @Volatile
    private var loading = false

    /** Watches the player's script folder; only created once it's first needed. */
    private val watcher by lazy { ScriptWatcher(localDir) }
    private var ticks = 0

    /**
     * Run before any other script: the `client` object on top of `clientApi`, and the named colors for drawing calls.
     */
    private const val PRELUDE = """const parse = (json) => (json == null ? null : JSON.parse(json));
globalThis.client = Object.freeze({
  on: (event, fn) => clientApi.on(event, fn),
  onServer: (event, fn) => clientApi.on("server:" + event, (json) => fn(parse(json))),
  send: (event, data, reply) => clientApi.send(event, data === undefined ? null : JSON.stringify(data),
    reply ? (json) => reply(parse(json)) : null),
  player: () => parse(clientApi.playerJson()),
  roster: () => parse(clientApi.rosterJson()),
  zones: () => parse(clientApi.zonesJson()) ?? [],
  linked: () => clientApi.linked(),
  log: (...a) => clientApi.log(a.join(" ")),
  warn: (...a) => clientApi.warn(a.join(" ")),
  error: (...a) => clientApi.error(a.join(" ")),
  chat: (text) => clientApi.chat(text),
  toast: (title, text = "") => clientApi.toast(title, text),
  command: (command) => clientApi.command(command),
  say: (text) => clientApi.say(text),
  sound: (id, volume = 1, pitch = 1) => clientApi.sound(id, volume, pitch),
  openUrl: (url) => clientApi.openUrl(url),
  version: () => clientApi.version(),
  reload: () => clientApi.reload(),
});
globalThis.colors = Object.freeze({
  RED: 0xffe5484d, RED_DEEP: 0xffa4161a, RED_DARK: 0xff5c0b0e, TEXT: 0xffffffff, SOFT: 0xffd6d3d1,
  MUTED: 0xff8f8a86, FAINT: 0xff57534e, GREEN: 0xff4ade80, BAND: 0xf0050404, BUTTON: 0xc0080606,
  BUTTON_HOVER: 0xe01a0b0c,
});"""

    fun init() {
        // Type declarations and editor config for the player's scripts.
        // Rewritten every time, so it's exactly as new as the jar you're running.
        writeHelpers()
        // Runs off the game thread so the network calls never stall it. It reloads even when the
        // fetch fails, so cached and local scripts still start.
        Client.BACKGROUND.execute {
            try { fetchServerScripts() } catch (t: Throwable) {
                Decimated.LOG.warn("[Decimated] Couldn't check for the server's scripts: {}", t.toString())
            }
            reload()
        }
    }

    /** Asks the server for its scripts again and reloads when they changed. */
    fun checkForUpdate() {
        Client.BACKGROUND.execute {
            // A failed check counts as "no change", so the running scripts are kept.
            val changed = try { fetchServerScripts() } catch (t: Throwable) {
                Decimated.LOG.warn("[Decimated] Couldn't check for the server's scripts: {}", t.toString()); false
            }
            if (changed) reload()
        }
    }

    // --- The server's scripts ---

    /**
     * Looks at what the server has published and keeps it if the signature holds.
     *
     * @return true when the cache changed, which is the only time the running scripts need to be thrown away.
     */
    private fun fetchServerScripts(): Boolean {
        // When the server publishes no scripts, the cached copy is dropped. The result is true
        // only if something was actually removed, so the running scripts are thrown away only
        // then.
        val manifestBytes = Http.published("scripts.json", 15) ?: run {
            val had = Files.exists(cacheDir.resolve("scripts.js"))
            Files.deleteIfExists(cacheDir.resolve("scripts.js"))
            Files.deleteIfExists(cacheDir.resolve("scripts.js.sig"))
            return had
        }
        // A manifest without "sha256" is treated as nothing new.
        val sha = JsonParser.parseString(String(manifestBytes)).asJsonObject["sha256"]?.asString ?: return false
        val cached = cacheDir.resolve("scripts.js")
        // Skips the download when the cached file already matches the published hash.
        if (Files.exists(cached) && Http.sha256(Files.readAllBytes(cached)) == sha) return false

        val code = Http.published("scripts.js", 30) ?: return false
        val sig = Http.published("scripts.js.sig", 15)?.let { String(it) } ?: return false
        // The hash ties the download to the manifest, and the signature ties it to the signing
        // key. Either one failing leaves the old cache in place.
        if (Http.sha256(code) != sha || !Signing.verify(code, sig)) {
            Decimated.LOG.warn("[Decimated] The server's scripts didn't pass the signature check, so they won't run")
            return false
        }
        Files.createDirectories(cacheDir)
        // If the code write fails after this, the old code sits next to the new signature and
        // fails the check in verifiedServerScripts, so it won't run.
        Files.write(cacheDir.resolve("scripts.js.sig"), sig.toByteArray())
        Files.write(cached, code) // Written after its signature.
        // Whole kilobytes, rounded down: 1500 bytes logs as 1.
        Decimated.LOG.info("[Decimated] Got the server's scripts ({} KB)", code.size / 1024)
        return true
    }

    /**
     * What the server's scripts are worth to run: the code and its hash, or nothing.
     *
     * The cached file is checked against its signature again here rather than trusted from when it was written.
     */
    private fun verifiedServerScripts(): Pair<String, String>? {
        val cached = cacheDir.resolve("scripts.js")
        val sig = cacheDir.resolve("scripts.js.sig")
        if (!Files.exists(cached) || !Files.exists(sig)) return null
        val code = Files.readAllBytes(cached)
        // Verified on every load, so a file edited on disk after it was cached is refused.
        if (!Signing.verify(code, Files.readString(sig))) {
            Decimated.LOG.warn("[Decimated] The cached server scripts were changed on disk; ignoring them")
            return null
        }
        // The hash comes first and the code second. start reads them in that order, as
        // serverVersion and the code to run.
        return Http.sha256(code) to String(code)
    }

    // --- The player's own scripts ---

    /**
     * Puts the type declarations (and a jsconfig that turns checking on) next to the player's scripts, plus a README,
     * so an editor can complete and check them.
     */
    private fun writeHelpers() {
        try {
            Files.createDirectories(localDir)
            val types = ClientScripts::class.java.getResourceAsStream("/defaults/decimated-client.d.ts")
            // A missing resource is skipped, and the copy overwrites so it always matches this
            // jar.
            types?.use { Files.copy(it, localDir.resolve("decimated-client.d.ts"), StandardCopyOption.REPLACE_EXISTING) }
            val jsconfig = localDir.resolve("jsconfig.json")
            // Only written when absent, so the player's own edits to it are kept. The README below
            // works the same way.
            if (!Files.exists(jsconfig)) Files.writeString(jsconfig, """
                {
                  "compilerOptions": { "checkJs": true, "target": "es2022", "module": "commonjs", "lib": ["es2022"] },
                  "include": ["*.js", "decimated-client.d.ts"]
                }
            """.trimIndent() + "\n")
            val readme = localDir.resolve("README.txt")
            if (!Files.exists(readme)) Files.writeString(readme, """
                Your own Decimated scripts: put an index.js here and press Ctrl + R in game (or restart Minecraft).
                They run in the game next to the server's scripts, with hud, game, look and client; see decimated-client.d.ts
                (VS Code completes them through jsconfig.json). Only you run what's in this folder.
            """.trimIndent() + "\n")
        } catch (t: Throwable) {
            Decimated.LOG.warn("[Decimated] Couldn't write the script helpers: {}", t.toString())
        }
    }

    // --- Running them ---

    /**
     * Throws the running scripts away and loads the server's and the player's again: the checks run on the background
     * thread, then the runtime is started on the game's thread.
     */
    fun reload() {
        // A reload asked for while one is loading is dropped, not queued.
        if (loading) return
        loading = true
        Client.BACKGROUND.execute {
            try {
                val server = verifiedServerScripts()
                val local = localDir.resolve("index.js").takeIf { Files.isRegularFile(it) }
                if (server == null && local == null) {
                    // stop() and these fields are touched on the game thread, like in start.
                    Client.mc.execute { stop(); serverVersion = null; lastError = null }
                    return@execute // Nothing to run.
                }
                val nativesDir = Client.DIR.resolve("natives")
                if (!NativeLoader.ensure(nativesDir)) {
                    // Whatever runtime was running before is left as it is.
                    lastError = "The script engine isn't available"
                    return@execute
                }
                Client.mc.execute { start(server, local) }
            } finally {
                // Reset even if that just threw, or no later reload would ever run.
                loading = false
            }
        }
    }

    private fun start(server: Pair<String, String>?, local: Path?) {
        // Only one runtime at a time: the old one is closed before a new one is made.
        stop()
        try {
            val rt = ScriptRuntime("game", localDir.toFile())
            // Assigned before any script runs, so a throw below still reaches this runtime through
            // stop().
            runtime = rt
            rt.set("hud", Hud)
            rt.set("game", Game)
            rt.set("look", Look)
            rt.set("clientApi", ClientScriptApi)
            // The prelude has to run first, since it defines client and colors for the others. The
            // player's scripts run last and see what the server's defined.
            rt.run(PRELUDE, "decimated/client-prelude.js")
            server?.let { rt.run(it.second, "decimated/server-scripts.js") }
            local?.toFile()?.let(rt::runFile)

            // Only set once every script ran without throwing.
            serverVersion = server?.first
            lastError = null
            // Emitted after all scripts have run, so every handler they registered receives it.
            rt.emit("load")
            Decimated.LOG.info(
                "[Decimated] Scripts running ({}{})",
                if (server != null) "the server's" else "",
                if (local != null) if (server != null) " + yours" else "yours" else "",
            )
        } catch (t: Throwable) {
            // Some throwables carry no message, so their toString() is used instead.
            lastError = t.message ?: t.toString()
            Decimated.LOG.error("[Decimated] Couldn't load the scripts", t)
            stop()
        }
    }

    /** Closes the runtime. Best-effort: a failure is only logged. */
    fun stop() {
        val rt = runtime ?: return
        // Cleared before closing, so a close that throws still leaves no runtime behind.
        runtime = null
        try {
            rt.close()
        } catch (t: Throwable) {
            Decimated.LOG.warn("[Decimated] Closing the scripts failed: {}", t.toString())
        }
    }

    // --- Events ---

    /**
     * Runs `action` against the live script runtime, when there is one and it's listening for `event`.
     *
     * The arguments are built inside the callback, so nothing but the `has` check happens when no script listens.
     */
    private inline fun ifListening(event: String, action: (ScriptRuntime) -> Unit) {
        val rt = runtime ?: return
        if (rt.has(event)) action(rt)
    }

    /**
     * With no runtime or no listener, the result is false and the input is not consumed.
     */
    private inline fun cancellable(event: String, action: (ScriptRuntime) -> Boolean): Boolean {
        val rt = runtime ?: return false
        return rt.has(event) && action(rt)
    }

    override fun render(width: Int, height: Int, partialTick: Float) =
        ifListening("render") { it.emit("render", width, height, partialTick) }

    override fun renderUnder(width: Int, height: Int, partialTick: Float) =
        ifListening("render:under") { it.emit("render:under", width, height, partialTick) }

    override fun tick() {
        // Once a second, reload when the player's script folder changed.
        ticks++
        if (ticks % 20 == 0 && Files.isDirectory(localDir) && watcher.changed()) {
            Client.toast("Decimated", "Your scripts changed: reloading")
            reload()
        }

        val rt = runtime ?: return
        // Pumped every tick, whether or not a script listens to "tick".
        rt.pump()
        if (rt.has("tick")) rt.emit("tick")
    }

    override fun join() {
        // Check whether the server published newer scripts before telling the running ones.
        checkForUpdate()
        // checkForUpdate only queues work, so the scripts already running receive "join" before
        // any reload.
        ifListening("join") { it.emit("join") }
    }
    override fun leave() = ifListening("leave") { it.emit("leave") }
    override fun respawn() = ifListening("respawn") { it.emit("respawn") }

    override fun key(key: Int, scancode: Int, action: Int, modifiers: Int): Boolean {
        // Ctrl + R reloads the player's scripts when no screen has focus, so they don't have to leave the world to try a change.
        if (key == GLFW.GLFW_KEY_R && action == GLFW.GLFW_PRESS && (modifiers and GLFW.GLFW_MOD_CONTROL) != 0
            && Client.mc.screen == null && Game.inGame()) {
            Client.toast("Decimated", "Reloading scripts...")
            // Pick up the server's latest at the same time.
            Client.BACKGROUND.execute {
                // A failed fetch is ignored on purpose.
                try { fetchServerScripts() } catch (_: Throwable) { /* reload with what's cached anyway */ }
                reload()
            }
            // Consumed, so scripts never see this key press.
            return true
        }
        return cancellable("key") { it.emitCancellable("key", key, scancode, action, modifiers) }
    }

    override fun mouse(button: Int, action: Int, modifiers: Int): Boolean =
        cancellable("mouse") { it.emitCancellable("mouse", button, action, modifiers) }

    override fun scroll(amount: Double): Boolean =
        cancellable("scroll") { it.emitCancellable("scroll", amount) }

    override fun chat(text: String, actionBar: Boolean): Boolean =
        cancellable("chat") { it.emitCancellable("chat", text, actionBar) }

    override fun screenOpen(name: String, screen: Screen) = ifListening("screen:open") { it.emit("screen:open", name) }
    override fun screenClosed(name: String, screen: Screen) = ifListening("screen:closed") { it.emit("screen:closed", name) }

    override fun screenDraw(screen: Screen, mouseX: Int, mouseY: Int, partialTick: Float) =
        ifListening("screen:draw") { it.emit("screen:draw", ClientEvents.screenName(screen), mouseX, mouseY, partialTick) }

    override fun screenPress(screen: Screen, x: Double, y: Double, button: Int): Boolean =
        cancellable("screen:press") { it.emitCancellable("screen:press", ClientEvents.screenName(screen), x, y, button) }

    override fun menuOverlay(width: Int, height: Int, mouseX: Int, mouseY: Int) =
        ifListening("menu:draw") { it.emit("menu:draw", width, height, mouseX, mouseY) }

    override fun event(name: String, data: Any?) {
        // The server published new scripts.
        if (name == "server:scripts") checkForUpdate()
        // The payload is only converted for events a script listens to.
        ifListening(name) { it.emit(name, toScript(data)) }
    }

    /**
     * Turns an event payload into something a script can read: JSON elements and other objects become their JSON text,
     * strings, numbers and booleans pass through, and anything Gson can't print becomes null.
     */
    private fun toScript(data: Any?): Serializable? = when (data) {
        // Examples: a JsonObject becomes its JSON text, "hi" stays "hi", 3 stays 3, and any other
        // object becomes Gson's JSON for it, or null if Gson throws.
        null -> null
        is JsonElement -> data.toString()
        is String, is Number, is Boolean -> data as Serializable
        else -> runCatching { gson.toJson(data) }.getOrNull()
    }
}
