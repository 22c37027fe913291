package dev.decimated.client.net

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import dev.decimated.Decimated
import dev.decimated.client.Client
import dev.decimated.client.ClientEvents
import dev.decimated.client.Region
import dev.decimated.client.Startup
import dev.decimated.client.gfx.Game
import java.net.URI
import java.net.http.WebSocket
import java.security.MessageDigest
import java.time.Duration
import java.util.HexFormat
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.min
import net.neoforged.fml.loading.FMLEnvironment

/**
 * The link to the server — one WebSocket per client.
 *
 * Every packet is JSON: an event, a payload,
 * and optionally an id that the reply to it echoes.
 *
 *   {"event": "hello", data: {challenge, verify}}
 *   {"event": "auth",  data: {name},              id: 7}
 *   {"event": "reply", data: {...},               id: 7}
 */
object Link {

    private val gson = Gson()

    /** The longest wait between reconnect attempts. */
    private const val RETRY_CEILING_MS = 15_000L

    /** How many server console lines are kept. */
    private const val SERVER_LOG_CAP = 1000

    /** Whether this is a dev build — only those narrate the connection in the log. */
    private val tracing = !FMLEnvironment.production

    /** Runs delayed reconnects on a daemon thread, so it never keeps the game alive. */
    private val reconnects = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "Decimated link").apply { isDaemon = true }
    }

    enum class State { OFFLINE, CONNECTING, VERIFYING, ONLINE }

    /** Where the link is. */
    var state: State = State.OFFLINE
        private set

    /** The server's record of you, null until it arrives. */
    var player: PlayerData? = null
        private set

    /** Your clique, if you have one. */
    var roster: Roster? = null
        private set

    /** Every zone on the map. */
    var zones: List<Zone> = emptyList()
        private set

    /** Areas on the map. */
    var areas: List<Area> = emptyList()
        private set

    /** The server console's latest lines. */
    val serverLog = ArrayList<ServerLogLine>()

    /** Whether we want the server console streamed to us. */
    var serverLogWanted = false
        private set

    /** Whether the first batch of console lines has arrived. */
    var serverLogReceived = false
        private set

    private var socket: WebSocket? = null

    private var wanted = false

    /** Consecutive failed connects. A successful open resets it. */
    private var attempt = 0

    private var nextId = 0

    /** Replies still owed to us, by id. */
    private val replies = HashMap<Int, (JsonElement?) -> Unit>()

    /** Anything listening for each event off the wire. */
    private val handlers = HashMap<String, MutableList<(JsonElement?) -> Unit>>()

    /** React to a server event by name, on the client thread. */
    fun onServer(event: String, handler: (JsonElement?) -> Unit) {
        handlers.getOrPut(event) { ArrayList() }.add(handler)
    }

    /**
     * Send an event up to the server. Returns the server's reply through [reply],
     * if we're still connected and the server actually answers.
     */
    fun send(event: String, data: Any? = null, reply: ((JsonElement?) -> Unit)? = null) {
        // Without a socket the packet is dropped, and reply is never called.
        val ws = socket ?: return

        val payload = JsonObject().apply {
            addProperty("event", event)
            add("data", gson.toJsonTree(data))
            if (reply != null) {
                // Ids start at 1 and aren't reset by disconnect. The callback is stored before
                // sending, so a fast reply still finds it.
                val id = ++nextId
                replies[id] = reply
                addProperty("id", id)
            }
        }

        ws.sendText(payload.toString(), true)
    }

    /** Start tailing the server console. */
    fun openServerLog() {
        if (serverLogWanted) return
        serverLogWanted = true

        if (state == State.ONLINE) send("serverLog:open")
    }

    /** Stop tailing the server console. */
    fun closeServerLog() {
        if (!serverLogWanted) return
        serverLogWanted = false

        send("serverLog:close")
    }

    private fun trace(message: String) {
        if (tracing) Decimated.LOG.info("[Decimated link] {} (state {})", message, state)
    }

    fun connect() {
        wanted = true

        // While CONNECTING, a scheduled retry or pending open already owns the next dial, so no
        // second one starts here.
        if (socket == null && state != State.CONNECTING) open()
        else trace("connect: already ${if (socket != null) "connected" else "connecting"}")
    }

    /** Drop the link and dial again, if a link is wanted. */
    fun reconnect() {
        if (!wanted) return

        disconnect()
        connect()
    }

    fun disconnect() {
        wanted = false

        socket?.abort()
        socket = null

        player = null
        roster = null
        zones = emptyList()
        areas = emptyList()
        serverLog.clear()
        serverLogWanted = false
        serverLogReceived = false
        // Pending callbacks are discarded and will never run.
        replies.clear()

        state = State.OFFLINE
    }

    private fun open() {
        state = State.CONNECTING

        val base = Region.site.trimEnd('/').replace("://localhost", "://127.0.0.1")

        // With no site configured the link stays OFFLINE, and no retry is scheduled.
        if (base.isEmpty()) return run { state = State.OFFLINE }

        val url = URI.create(
            base.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://") + "/ws"
        )

        trace("opening $url")

        Http.client.newWebSocketBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .buildAsync(url, Listener())
            .whenComplete { _, error ->
                if (error != null) {
                    trace("couldn't open: $error")

                    Client.mc.execute {
                        Decimated.LOG.debug("[Decimated] Couldn't reach the server's link: {}", error.toString())
                        retry()
                    }
                }
            }
    }

    /** Schedule another connect, backing off up to [RETRY_CEILING_MS]. */
    private fun retry() {
        socket = null

        if (!wanted) return run { state = State.OFFLINE }

        state = State.CONNECTING

        // The wait doubles from 2 s per failed attempt and the shift stops growing at 3: attempts
        // 0, 1 and 2 wait 2 s, 4 s and 8 s, and from then on 16 s is capped to 15 s.
        val delay = min(RETRY_CEILING_MS, 2000L shl min(attempt++, 3))

        trace("retrying in ${delay / 1000}s")
        // The check runs again when the timer fires, because a disconnect or a fresh socket may
        // have come in during the wait.
        reconnects.schedule({ Client.mc.execute { if (wanted && socket == null) open() } }, delay, TimeUnit.MILLISECONDS)
    }

    /** Answer the server's challenge: optionally join through Mojang's session service, then authenticate. */
    private fun hello(challenge: String, verify: Boolean) {
        // A challenge that isn't 8 to 64 hex characters is ignored, and the state stays where it
        // was.
        if (!challenge.matches(Regex("[0-9a-fA-F]{8,64}"))) return

        state = State.VERIFYING

        trace("verifying (with Mojang: $verify)")

        val mc = Client.mc
        val user = mc.user

        CompletableFuture
            .runAsync {
                // joinServer blocks on the network, so it runs off the client thread. The server
                // id is the lowercase hex SHA-1 of "decimated-link:" plus the challenge, which is
                // 40 characters.
                if (verify) mc.minecraftSessionService.joinServer(user.profileId, user.accessToken, sessionId(challenge))
            }
            .whenComplete { _, error ->
                mc.execute {
                    // A failed verification ends at OFFLINE without scheduling a retry.
                    if (error != null) {
                        state = State.OFFLINE
                        Decimated.LOG.warn("[Decimated] Couldn't verify with Mojang: {}", (error.cause ?: error).message)
                        return@execute
                    }

                    trace("sending auth as ${Game.playerName()}")

                    send("auth", mapOf("name" to Game.playerName())) { reply ->
                        val ok = reply?.asJsonObject?.get("ok")?.asBoolean ?: false

                        state = if (ok) State.ONLINE else State.OFFLINE

                        // openServerLog() only sends while ONLINE, so a request made earlier is
                        // sent here once auth succeeds.
                        if (ok) if (serverLogWanted) send("serverLog:open")

                        if (!ok) Decimated.LOG.warn(
                            "[Decimated] The server didn't accept us: {}",
                            reply?.asJsonObject?.get("error")?.asString ?: "no reason given"
                        )
                    }
                }
            }
    }

    private fun dispatch(raw: String) {
        val message = try { JsonParser.parseString(raw).asJsonObject } catch (_: Exception) { return }
        val event = message.get("event")?.takeIf { it.isJsonPrimitive }?.asString ?: return

        if (event == "hello" || event == "reply") trace("received $event: ${raw.take(120)}")

        val data = message.get("data")?.takeIf { !it.isJsonNull }

        if (event == "reply") {
            // Removing the entry means each callback runs at most once. A reply with an unknown or
            // missing id is ignored.
            val id = message.get("id")?.takeIf { it.isJsonPrimitive }?.asInt ?: return
            replies.remove(id)?.invoke(data)
            return
        }

        when (event) {
            "hello" -> {
                val hello = data?.asJsonObject ?: return
                // A hello without "verify" is treated as requiring verification.
                hello(hello.get("challenge")?.asString ?: return, hello.get("verify")?.asBoolean ?: true)
            }

            "player" -> player = gson.fromJson(data, PlayerData::class.java)
            "roster" -> roster = gson.fromJson(data, Roster::class.java)
            "zones" -> zones = gson.fromJson<List<Zone>>(data, object : TypeToken<List<Zone>>() {}.type) ?: emptyList()
            "areas" -> areas = gson.fromJson<List<Area>>(data, object : TypeToken<List<Area>>() {}.type) ?: emptyList()
            "mod" -> Startup.checkForModUpdate()

            "serverLog:lines" -> run {
                serverLog.clear()
                // Only the newest SERVER_LOG_CAP lines are kept.
                serverLog.addAll(lines(data).takeLast(SERVER_LOG_CAP))
                serverLogReceived = true
            }

            "serverLog:append" -> run {
                serverLog.addAll(lines(data))
                // This drops the oldest overflow. For example, 990 held lines plus 20 appended
                // gives 1010, so the first 10 are removed.
                if (serverLog.size > SERVER_LOG_CAP) serverLog.subList(0, serverLog.size - SERVER_LOG_CAP).clear()
            }
        }

        // Handlers run after the built-in state above is updated, so they see the new values. One
        // failing handler doesn't stop the rest.
        for (handler in handlers[event] ?: emptyList()) {
            try {
                handler(data)
            } catch (error: Exception) {
                Decimated.LOG.warn("[Decimated] A \"{}\" handler failed: {}", event, error.toString())
            }
        }

        // Every event is also broadcast as a client event, prefixed with "server:".
        ClientEvents.event("server:$event", data)
    }

    /**
     * This expects {"lines": [...]}. Missing data gives an empty list.
     */
    private fun lines(data: JsonElement?): List<ServerLogLine> =
        gson.fromJson<List<ServerLogLine>>(data?.asJsonObject?.get("lines"), object : TypeToken<List<ServerLogLine>>() {}.type) ?: emptyList()

    private fun sessionId(challenge: String): String =
        HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest("decimated-link:$challenge".toByteArray()))

    /** Collects each message's frames and hands whole messages to the client thread. */
    private class Listener : WebSocket.Listener {

        private val text = StringBuilder()

        override fun onOpen(webSocket: WebSocket) {
            trace("open")

            // The socket is only adopted on the client thread. Messages queued after this block
            // still see it, so the first packet isn't dropped.
            Client.mc.execute {
                if (!wanted) {
                    webSocket.abort()
                }
                else {
                    socket = webSocket
                    attempt = 0
                }
            }

            // The socket delivers nothing until asked, and each request covers one more message
            // event. onText asks again for the same reason.
            webSocket.request(1)
        }

        override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            // Fragments build up across calls until the last one completes the message.
            text.append(data)

            if (last) {
                val message = text.toString()
                text.setLength(0)

                Client.mc.execute {
                    // Messages from a socket that has since been aborted or replaced are dropped,
                    // so stale data never reaches the current session.
                    if (socket === webSocket) dispatch(message)
                    else trace("dropped a message from an old socket: ${message.take(80)}")
                }
            }

            webSocket.request(1)
            return null
        }

        override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
            trace("closed by the server: $statusCode $reason")

            // Only the current socket triggers a retry. The close of a socket that disconnect()
            // aborted finds socket already null and is ignored.
            Client.mc.execute { if (socket === webSocket) retry() }
            return null
        }

        override fun onError(webSocket: WebSocket, error: Throwable) {
            trace("error: $error")

            Client.mc.execute { if (socket === webSocket) retry() }
        }
    }

}
