package dev.decimated.client.script

import com.caoccao.javet.values.reference.V8ValueFunction
import com.google.gson.Gson
import com.google.gson.JsonParser

import dev.decimated.Decimated
import dev.decimated.client.Client
import dev.decimated.client.net.Link

/**
 * The functions client scripts can call.
 */
internal object ClientScriptApi {

    private val gson = Gson()

    /** Registers [fn] for [event] in the current script runtime, if there is one. */
    fun on(event: String, fn: V8ValueFunction) {
        ClientScripts.runtime?.on(event, fn)
    }

    /**
     * Sends [event] to the server with [json] as its data. A [reply] is called with the answer as JSON, but only
     * while the runtime that sent it is still the current one and open; otherwise its handle is just closed.
     */
    fun send(event: String, json: String?, reply: V8ValueFunction?) {
        // A null json sends no data. Malformed json throws here, before anything reaches the
        // server.
        val data = json?.let(JsonParser::parseString)
        if (reply == null) {
            Link.send(event, data)
            return
        }
        // The callback may run after the script's own function is gone, so it keeps a clone of it.
        val handle: V8ValueFunction = reply.toClone()
        // Captured at send time, so a reply that arrives after a reload is not called in the newer
        // runtime.
        val rt = ClientScripts.runtime
        Link.send(event, data) { answer ->
            if (rt != null && rt === ClientScripts.runtime && !rt.closed) {
                handle.use { it.callVoid(null, answer?.toString()) }
            } else {
                // A failure while closing is ignored, so a stale reply never throws out of the
                // answer callback.
                runCatching { handle.close() }
            }
        }
    }

    /** The linked player as JSON, or null when there is none. */
    fun playerJson(): String? = Link.player?.let(gson::toJson)

    fun rosterJson(): String? = Link.roster?.let(gson::toJson)
    fun zonesJson(): String = gson.toJson(Link.zones)
    /**
     * Only ONLINE counts as linked; every other state reads as false.
     */
    fun linked(): Boolean = Link.state == Link.State.ONLINE

    fun log(text: String) = Decimated.LOG.info("[scripts] {}", text)
    fun warn(text: String) = Decimated.LOG.warn("[scripts] {}", text)
    fun error(text: String) = Decimated.LOG.error("[scripts] {}", text)
    fun chat(text: String) = Client.chat(text)
    fun toast(title: String, text: String) = Client.toast(title, text)

    fun command(command: String) = Client.command(command)
    fun say(text: String) = Client.say(text)

    /**
     * Script numbers arrive as Double and are narrowed to Float for the sound.
     */
    fun sound(id: String, volume: Double, pitch: Double) = Client.sound(id, volume.toFloat(), pitch.toFloat())
    fun openUrl(url: String) = Client.openUrl(url)
    fun version(): String = Client.modVersion

    fun reload() {
        ClientScripts.reload()
    }
}
