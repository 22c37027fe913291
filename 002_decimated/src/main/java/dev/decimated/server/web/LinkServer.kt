package dev.decimated.server.web

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import dev.decimated.Decimated
import dev.decimated.server.core.Log
import dev.decimated.server.core.Server
import dev.decimated.server.core.Tasks
import dev.decimated.server.game.Waypoints

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.util.HexFormat
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.future.await
import kotlinx.coroutines.withTimeoutOrNull

import net.neoforged.fml.loading.FMLEnvironment

/**
 * The mod ⇄ server link, on one websocket. The mod sends `auth` with the player's name; when this server checks
 * accounts we ask Mojang (a hasJoined check) before trusting the UUID. Once linked we push the player's
 * snapshot whenever it changes, along with the roster, zones and areas.
 */
object LinkServer {
    private val log = Log("Link")
    private const val AUTH_TIMEOUT_MS = 20_000L
    private const val QUEUE_MS = 20_000L
    /**
     * Accepts 3 to 16 letters, digits or underscores. Anything else is refused before any lookup.
     */
    private val NAME = Regex("^[A-Za-z0-9_]{3,16}$")

    private val http: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
    private val random = SecureRandom()
    private val ids = AtomicInteger()

    /** cap on live connections that haven't proven an account yet. */
    private const val MAX_UNVERIFIED = 64

    private val links = ConcurrentHashMap<Int, Link>()

    /** Events waiting for a player whose mod hasn't linked yet. */
    private class Queued(val event: String, val data: JsonElement?, val at: Long)
    private val queued = ConcurrentHashMap<String, MutableList<Queued>>()

    private var lastRoster = ""
    /** Last seen published hashes; the first check is silent, so a start isn't announced to everyone. */
    @Volatile private var modSha: String? = null
    @Volatile private var scriptsSha: String? = null
    private var lastMap: String? = null

    /** The serverId for a challenge: hex SHA-1 of "decimated-link:" + challenge. */
    fun sessionId(challenge: String): String =
        HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(("decimated-link:$challenge").toByteArray()))

    /** Number of linked mods. */
    fun connected(): Int = links.values.count { it.uuid != null }

    /**
     * Sends an event to the linked mod of [uuid] (or to every linked mod if [uuid] is null). If nobody took it,
     * it's kept briefly and delivered once that player links.
     */
    fun send(uuid: String?, event: String, data: JsonElement?) {
        var delivered = false
        links.values.forEach { if (it.uuid != null && (uuid == null || it.uuid == uuid)) { it.send(event, data); delivered = true } }
        // Only a targeted event is kept; one meant for everyone is dropped if no mod is linked.
        // Entries older than QUEUE_MS are pruned first, then the list is capped at 10, dropping
        // the oldest, so a player who never links holds at most ten events.
        if (!delivered && uuid != null) queued.getOrPut(uuid) { mutableListOf() }.let { synchronized(it) {
            it.removeAll { q -> System.currentTimeMillis() - q.at >= QUEUE_MS }
            it.add(Queued(event, data, System.currentTimeMillis())); while (it.size > 10) it.removeAt(0)
        } }
    }
    /** Sends an event to every connected mod, linked or not. */
    private fun broadcast(event: String, data: JsonElement) {
        links.values.forEach { it.send(event, data) }
    }

    /** The published sha256 of [name] ("decimated.json" / "scripts.json"), or null if it can't be read. */
    private fun publishedSha(name: String): String? = try {
        val r = http.send(HttpRequest.newBuilder(URI.create("${Decimated.SITE}/$name")).timeout(Duration.ofSeconds(10)).build(), HttpResponse.BodyHandlers.ofString())
        if (r.statusCode() == 200) JsonParser.parseString(r.body()).asJsonObject.get("sha256")?.asString else null
    } catch (_: Exception) { null }

    /**
     * Turns the undashed hex id from hasJoined into UUID form. For example, 32 hex chars split
     * 8-4-4-4-12. Fewer than 20 chars throws, which the caller reports as a failed lookup.
     */
    private fun dashed(id: String) =
        "${id.substring(0, 8)}-${id.substring(8, 12)}-${id.substring(12, 16)}-${id.substring(16, 20)}-${id.substring(20)}"

    /** Does this server check accounts with Mojang? Only then is a link verified via hasJoined. */
    private fun checksAccounts(): Boolean = Server.mc.usesAuthentication()

    /**
     * Asks Mojang's `hasJoined` whether [name] joined with this challenge's session id.
     * Returns (uuid, name), or null if Mojang doesn't confirm it.
     */
    private suspend fun verify(name: String, challenge: String): Pair<String, String>? {
        val url = "https://sessionserver.mojang.com/session/minecraft/hasJoined?username=" +
            URLEncoder.encode(name, Charsets.UTF_8) + "&serverId=${sessionId(challenge)}"
        val resp = http.sendAsync(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10)).build(), HttpResponse.BodyHandlers.ofString()).await()
        if (resp.statusCode() != 200) return null
        val body = JsonParser.parseString(resp.body()).asJsonObject
        return dashed(body["id"].asString) to body["name"].asString
    }

    /** One client's websocket; runs to completion. */
    suspend fun session(ws: DefaultWebSocketServerSession) {
        // Only links without a uuid count toward the cap, so verified mods never crowd out new
        // ones.
        if (links.values.count { it.uuid == null } >= MAX_UNVERIFIED) { ws.close(CloseReason(CloseReason.Codes.TRY_AGAIN_LATER, "Busy")); return }
        val link = Link(ids.incrementAndGet(), ws).also { links[it.id] = it }
        val challenge = ByteArray(16).also(random::nextBytes).let { HexFormat.of().formatHex(it) }
        link.send("hello", JsonObject().apply {
            addProperty("challenge", challenge)
            addProperty("verify", checksAccounts()) // whether this server checks accounts with Mojang
            add("bundleVersion", com.google.gson.JsonNull.INSTANCE)
        })
        try {
            // A null result, whether from the AUTH_TIMEOUT_MS timeout or from the verification
            // block itself, closes the socket before any message is dispatched.
            val authed = withTimeoutOrNull(AUTH_TIMEOUT_MS, LinkVerification(link, ws, challenge)) != null
            if (!authed) { ws.close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Not verified")); return }
            for (f in ws.incoming) {
                // Binary and control frames are skipped.
                if (f !is Frame.Text) continue
                handle(link, f.readText(), challenge)
            }
        } catch (e: Exception) {
            // a dropped connection ends the session.
            log.debug("A link closed: $e")
        } finally {
            // Runs on every exit, including timeout and rejection, so unverified links don't
            // linger against MAX_UNVERIFIED.
            links.remove(link.id)
            link.uuid?.let { log.debug("${link.name}'s mod disconnected") }
        }
    }

    /** Dispatches one text message from a mod; [challenge] is the one this session sent in its hello. */
    internal suspend fun handle(link: Link, text: String, challenge: String) {
        // Malformed JSON, a non-object, or a missing event is ignored without any reply.
        val msg = try { JsonParser.parseString(text).asJsonObject } catch (_: Exception) { return }
        val event = msg["event"]?.asString ?: return
        val data = msg["data"]
        val id = msg["id"]
        // A reply goes out only when the message carried an id, which is echoed back so the mod
        // can match it. trySend never suspends; a frame that can't be queued is dropped.
        val reply = { body: JsonObject ->
            if (id != null) link.ws.outgoing.trySend(
                Frame.Text(JsonObject().apply { addProperty("event", "reply"); add("id", id); add("data", body) }.toString())
            )
        }
        when (event) {
            "auth" -> auth(link, data, challenge, reply)
            "waypoint:add" -> if (link.uuid != null) addWaypoint(link, data, reply)
            "waypoint:remove" -> if (link.uuid != null) removeWaypoint(link, data)
            "serverLog:open" -> if (link.uuid != null) openLog(link)
            "serverLog:close" -> link.logWanted = false
            "admin:players", "admin:player", "admin:data", "admin:do" -> { val who = link.uuid
                // Admin rights are checked on the server thread on every request, so a demotion
                // takes effect at once.
                if (who != null) Server.mc.execute {
                    if (!LinkData.isAdmin(who)) { reply(JsonObject().apply { addProperty("ok", false); addProperty("message", "Admins only.") }); return@execute }
                    when (event) {
                        "admin:players" -> AdminPanel.players(reply)
                        "admin:data" -> reply(AdminPanel.data())
                        "admin:player" -> AdminPanel.player((data as? JsonObject)?.get("uuid")?.asString ?: "", reply)
                        else -> AdminPanel.act(who, data, reply)
                    }
                } }
        }
    }

    /** Verifies the player behind a link and, if they're online on this server, links it. */
    private suspend fun auth(link: Link, data: JsonElement?, challenge: String, reply: (JsonObject) -> Unit) {
        // A re-auth replies ok without a name and doesn't re-push anything.
        if (link.uuid != null) return authAnswer(reply, true) // already verified (a re-auth just confirms)
        val name = (data as? JsonObject)?.get("name")?.asString.orEmpty()
        if (!NAME.matches(name)) { authAnswer(reply, false, "Bad name"); return }
        // With account checks Mojang confirms who this is; without them, trust the name if that player is
        // on this server.
        val verifiedPair = try { if (checksAccounts()) verify(name, challenge) else Server.mc.submit { Server.mc.playerList.getPlayerByName(name)?.let { it.uuid.toString() to it.gameProfile.name } }.await() }
        catch (e: Exception) { log.warn("Verifying $name's mod failed: $e"); authAnswer(reply, false, "Couldn't reach Mojang"); return }
        // A refused account also closes the socket, so the mod can't retry on this challenge.
        if (verifiedPair == null) { authAnswer(reply, false, "Mojang couldn't confirm this account"); link.ws.close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Not verified")); return }
        val (uuid, verified) = verifiedPair
        // Only link a player who is online on this server right now.
        val linked = Server.mc.submit { Server.player(uuid) != null }.await()
        if (linked) {
            // The name is set before the uuid because readers treat a non-null uuid as "linked".
            // Both fields are volatile, so anyone who sees the uuid also sees the name.
            link.name = verified; link.uuid = uuid
            authAnswer(reply, true, name = verified)
            // This runs on the server thread so the snapshot, roster, zones and areas are read
            // there. Queued events follow the snapshot, and only those still younger than QUEUE_MS
            // are delivered.
            Server.mc.execute { push(link, force = true); link.send("roster", JsonParser.parseString(LinkData.roster()));
                link.send("zones", JsonParser.parseString(LinkData.zones())); link.send("areas", JsonParser.parseString(LinkData.areas()));
                // deliver anything that was waiting for this player.
                queued.remove(uuid)?.let { q -> synchronized(q) { q.filter { System.currentTimeMillis() - it.at < QUEUE_MS }.forEach { link.send(it.event, it.data) } } } }
            if (FMLEnvironment.production) log.debug("$verified's mod connected") else log.info("$verified's mod connected")
        } else { authAnswer(reply, false, "Not on the server"); link.ws.close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Not online")) }
    }

    /** Removes one of the linked player's waypoints by id, then re-pushes their snapshot. */
    private fun removeWaypoint(link: Link, data: JsonElement?) {
        val uuid = link.uuid ?: return
        // A missing or non-numeric id is ignored with no reply.
        val id = (data as? JsonObject)?.get("id")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asLong ?: return
        Server.mc.execute { Waypoints.remove(uuid, id); push(link, force = true) }
    }

    private fun openLog(link: Link) {
        val uuid = link.uuid ?: return
        Server.mc.execute {
            if (!LinkData.isAdmin(uuid)) return@execute
            link.logWanted = true
            link.send("serverLog:lines", JsonObject().apply { add("lines", ServerLog.linesJson()) })
        }
    }

    /** Streams new server log lines to admins who opened the log. */
    fun logAppended(lines: JsonElement) {
        val watching = links.values.filter { it.logWanted }; if (watching.isEmpty()) return
        Server.mc.execute { watching.forEach { link ->
            val who = link.uuid ?: return@forEach
            if (!LinkData.isAdmin(who)) { link.logWanted = false; return@forEach } // demoted: stop streaming.
            link.send("serverLog:append", JsonObject().apply { add("lines", lines) })
        } }
    }

    /** Adds a waypoint from the mod's payload; replies with ok or the error, and re-pushes on success. */
    private fun addWaypoint(link: Link, data: JsonElement?, reply: (JsonObject) -> Unit) {
        val uuid = link.uuid ?: return
        val o = data as? JsonObject ?: return
        val name = o["name"]?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
        val world = o["world"]?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
        // A missing, non-numeric or infinite color becomes 0. Missing coordinates reach
        // Waypoints.add as NaN.
        val color = addWaypointNum(o, "color").let { if (it.isFinite()) it.toInt() else 0 }
        Server.mc.execute { Waypoints.add(uuid, name, world, addWaypointNum(o, "x"), addWaypointNum(o, "y"), addWaypointNum(o, "z"), color) { err ->
            reply(JsonObject().apply { addProperty("ok", err == null); if (err != null) addProperty("error", err) })
            if (err == null) push(link, force = true)
        } }
    }
    /**
     * NaN means absent or not a number.
     */
    private fun addWaypointNum(o: JsonObject, key: String): Double =
        (o[key]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble) ?: Double.NaN

    private fun authAnswer(reply: (JsonObject) -> Unit, ok: Boolean, error: String? = null, name: String? = null) = reply(JsonObject().apply { addProperty("ok", ok); if (error != null) addProperty("error", error); if (name != null) addProperty("name", name) })

    /** Sends the player's snapshot if it changed since the last push (or always, with [force]). */
    private fun push(link: Link, force: Boolean = false) {
        val uuid = link.uuid ?: return
        val data = LinkData.snapshot(uuid)
        // Snapshots are compared as strings, so any change in the serialized form counts as a
        // change.
        if (!force && data == link.last) return
        link.last = data
        link.send("player", JsonParser.parseString(data))
    }

    fun start() {
        // Seeds the hashes off-thread, so the periodic check only announces later changes.
        CompletableFuture.runAsync { modSha = publishedSha("decimated.json"); scriptsSha = publishedSha("scripts.json") }
        Tasks.repeat("Link push", 10) {
            if (links.isEmpty()) return@repeat
            for (link in links.values) {
                val uuid = link.uuid ?: continue
                // a linked player who left this server is dropped.
                if (Server.player(uuid) == null) {
                    links.remove(link.id)
                    link.ws.outgoing.trySend(Frame.Close(CloseReason(CloseReason.Codes.NORMAL, "Left the server")))
                    continue
                }
                push(link)
            }
            // The first pass only records the value. Mods that link later get zones and areas
            // during auth.
            val map = LinkData.zones() + LinkData.areas()
            if (map != lastMap) {
                val first = lastMap == null
                lastMap = map
                if (!first) links.values.filter { it.uuid != null }.forEach {
                    it.send("zones", JsonParser.parseString(LinkData.zones()))
                    it.send("areas", JsonParser.parseString(LinkData.areas()))
                }
            }
            val roster = LinkData.roster()
            // lastRoster starts empty, so the first roster is always sent. It is parsed once and
            // shared by every send.
            if (roster != lastRoster) {
                lastRoster = roster
                val parsed = JsonParser.parseString(roster)
                links.values.filter { it.uuid != null }.forEach { it.send("roster", parsed) }
            }
        }
        Tasks.repeat("Published files", 600) {
            // The HTTP calls block, so they run off the task thread. That is why the hashes are
            // volatile.
            CompletableFuture.runAsync {
                val mod = publishedSha("decimated.json")
                // A failed fetch (null) leaves the stored hash alone, so an outage isn't later
                // announced as a new release.
                if (mod != null && mod != modSha) {
                    val first = modSha == null
                    modSha = mod
                    if (!first) {
                        broadcast("mod", JsonObject().apply { addProperty("sha256", mod) })
                        log.info("Told ${links.size} mod(s) about a new Decimated mod")
                    }
                }
                val scripts = publishedSha("scripts.json")
                if (scripts != null && scripts != scriptsSha) {
                    val first = scriptsSha == null
                    scriptsSha = scripts
                    if (!first) {
                        broadcast("scripts", JsonObject().apply { addProperty("sha256", scripts) })
                        log.info("Told ${links.size} mod(s) about new scripts")
                    }
                }
            }
        }
    }

    /**
     * Resetting lastRoster makes the next start send the roster again.
     */
    fun stop() { links.values.forEach { it.ws.outgoing.trySend(Frame.Close(CloseReason(CloseReason.Codes.GOING_AWAY, "Server stopping"))) }; links.clear(); queued.clear(); lastRoster = "" }

    /**
     * uuid stays null until the account is verified, and every linked-only path tests it. last
     * holds the most recently pushed snapshot.
     */
    internal class Link(val id: Int, val ws: DefaultWebSocketServerSession) {
        @Volatile var uuid: String? = null
        @Volatile var name: String? = null
        @Volatile var last: String = ""
        @Volatile var logWanted: Boolean = false
        fun send(event: String, data: JsonElement?) {
            // A null payload is sent as JSON null, so "data" is always present.
            ws.outgoing.trySend(Frame.Text(JsonObject().apply { addProperty("event", event); add("data", data ?: com.google.gson.JsonNull.INSTANCE) }.toString()))
        }
    }
}
