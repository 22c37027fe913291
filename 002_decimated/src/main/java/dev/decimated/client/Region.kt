package dev.decimated.client

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import dev.decimated.Decimated
import dev.decimated.client.gfx.Game
import dev.decimated.client.net.Http
import dev.decimated.client.net.Link
import dev.decimated.client.screen.MainMenu
import dev.decimated.region.RegionNetwork
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Which region we're in. The website lists the regions, the player picks one on the
 * main menu, and the server in a region can also send its region while we play; that
 * choice is saved too.
 *
 * Two little files in the shared game folder:
 * - `region.json`  : the last thing we picked or joined (kept between runs)
 * - `regions.json` : the last list fetched from the website, shown on the main menu
 *
 * Anything saved or received has to look like a sane https (or local) address and
 * may not point at our own site.
 */
object Region {

    /**
     * The last thing we picked or joined. For a region picked from the menu, `site` is the
     * region's API. For a region the server sent us, `site` is whatever address it sent.
     */
    class Info(
        val id: String = "",
        val name: String = "",
        val site: String = "",
        /** The server's address for this region. */
        val address: String = ""
    )

    /** One region on the main menu. */
    class Listed(
        val id: String = "",
        val name: String = "",
        /** The region's API address, also the ping key. */
        val api: String = "",
        /** The Minecraft server's address, optional. */
        val address: String = ""
    )

    private class ListFile(val regions: List<Listed> = emptyList())

    private val file = Client.DIR.resolve("region.json")
    private val listFile = Client.DIR.resolve("regions.json")
    private val gson = GsonBuilder().setPrettyPrinting().create()

    /** A Minecraft server address: host or host:port. */
    private val HOST = Regex("^[A-Za-z0-9.-]+(:\\d{1,5})?$")

    /** The website's list, re-fetched in the background. */
    @Volatile
    private var website: List<Listed> = loadList()

    /** A dev server found on this machine, shown after the website's list. Null until found. */
    @Volatile
    private var devRegion: Listed? = null

    /** What the menu shows: the website's list followed by a dev server, if there is one. */
    val regions: List<Listed> get() = website + listOfNotNull(devRegion)

    /** The last thing we picked or joined, or empty if there's none. */
    @Volatile
    var last: Info = load() ?: Info()
        private set

    /** The region API we're in. Before there's a pick or a join, the first region in the list. */
    val site: String get() = last.site.ifEmpty { regions.firstOrNull()?.api ?: "" }

    /** The region's Minecraft address. Before there's a pick or a join, the first region's, or the default server. */
    val address: String get() = last.address.ifEmpty { regions.firstOrNull()?.address ?: "play.region.example" }

    /** The pick's name, to show in the menu. Before there's a pick or a join, the first region's. */
    val name: String get() = last.name.ifEmpty { regions.firstOrNull()?.name ?: "" }

    /** The list id of the last pick, for highlighting it. Before there's a pick or a join, the first region's. */
    val id: String get() = last.id.ifEmpty { regions.firstOrNull()?.id ?: "" }

    private fun loadList(): List<Listed> = try {
        if (Files.exists(listFile))
            // An empty file parses to null and gives an empty list; invalid entries are dropped
            // one by one.
            gson.fromJson(Files.readString(listFile), ListFile::class.java)?.regions.orEmpty()
                .filter { valid(it) }
        else emptyList()
    } catch (e: Exception) {
        emptyList()
    }

    private fun load(): Info? = try {
        val info = if (Files.exists(file)) gson.fromJson(Files.readString(file), Info::class.java) else null
        // A saved region that looks off or points at our own site is dropped.
        info?.takeIf { valid(it.site, it.address) && it.site.trimEnd('/') != Client.SITE }
    } catch (e: Exception) {
        null
    }

    /** A region is usable when it has an id and its API and address look sane. */
    private fun valid(region: Listed) = region.id.isNotBlank() && valid(region.api, region.address)

    /** Anything saved or received is checked before we aim a GET at it. */
    private fun valid(site: String, address: String): Boolean {
        val safeSite = site.startsWith("https://")
                || Regex("^http://(localhost|127\\.0\\.0\\.1)(:\\d{1,5})?([/?#].*)?$").matches(site)
        // An empty address passes, since the address is optional.
        return safeSite && site.length < 200 && !site.contains(' ')
                && (address.isEmpty() || HOST.matches(address))
    }

    /** Latency cache: API URL to ms, -1 means it didn't answer. Absent means we haven't measured yet. */
    private val pings = ConcurrentHashMap<String, Long>()
    /**
     * Keys with a measurement in flight, so repeated menu redraws don't queue duplicate pings for
     * one region.
     */
    private val measuring = ConcurrentHashMap.newKeySet<String>()
    /**
     * Two daemon threads: at most two pings run at once, and they never keep the game process
     * alive.
     */
    private val pinger = Executors.newFixedThreadPool(2) { Thread(it, "Decimated ping").apply { isDaemon = true } }
    private val DEV_PORTS = listOf(25598, 25599)

    /** The last measured latency to this region, in ms, or -1 if unreachable. Null if not measured yet. */
    fun ping(api: String): Long? = pings[api.trimEnd('/')]

    /** Measure the latency to this region in the background. No-op while a measurement is already running. */
    fun measurePing(api: String) {
        val key = api.trimEnd('/')
        if (key.isEmpty() || !measuring.add(key)) return
        pinger.execute {
            try {
                // A missing answer is stored as -1, so the label turns to "no answer" instead of
                // staying on "...".
                pings[key] = Http.pingMs(key) ?: -1L
            } finally {
                // Removed in `finally` so a throwing ping doesn't block later measurements of that
                // key.
                measuring.remove(key)
            }
        }
    }

    /** Measure whatever the server list can offer us, the website's regions plus a dev server if one answers. */
    fun measurePings() = regions.forEach { measurePing(it.api) }

    /** The latency as menu text: grey while measuring, then the colored ms. */
    fun pingLabel(api: String): String {
        // Minecraft color codes: §7 grey, §a green, §e yellow, §c red. For example, 120 ms gives
        // "§e120 ms".
        val ms = ping(api) ?: return "§7..."
        if (ms == -1L) return "§cno answer"
        val color = when {
            ms < 80 -> "§a"
            ms < 180 -> "§e"
            else -> "§c"
        }
        return "$color$ms ms"
    }

    /** Wire it up: handle regions the server sends while we play, fetch the menu's list and look for a dev server. */
    fun register() {
        // Regions sent by the server are handled on the client thread.
        RegionNetwork.sink = java.util.function.Consumer { info -> Client.mc.execute { received(info) } }
        fetchList()
        scanDev()
    }

    /** Fetch the website's list in the background and swap it into the menu. Quiet on failure, we keep what we have. */
    fun fetchList() {
        Client.BACKGROUND.execute {
            try {
                // No body means no change; the current list stays.
                val body = Http.get("${Client.SITE}/regions.json", 10) ?: return@execute
                val regions = JsonParser.parseString(String(body)).asJsonObject.getAsJsonArray("regions")
                    .map { gson.fromJson(it, Listed::class.java) }
                    .map { Listed(it.id, it.name.take(32), it.api.trimEnd('/'), it.address) }
                    .filter { valid(it) }
                val client = Client.mc
                // The list is applied on the client thread, where the pick is saved and the
                // reconnect happens.
                client.execute { listed(regions) }
            } catch (e: Exception) {
                // Offline or website hiccup: the last good list still serves the menu.
                Decimated.LOG.debug("[Decimated] Couldn't fetch the regions: {}", e.toString())
            }
        }
    }

    private fun listed(regions: List<Listed>) {
        // An empty list is ignored, so it never wipes the menu or the saved file.
        if (regions.isEmpty()) return
        // Captured before the list is swapped, because `site` falls back to the first listed
        // region while nothing is picked, so a new list alone can move it.
        val siteBefore = site
        website = regions
        runCatching {
            Files.createDirectories(listFile.parent)
            Files.writeString(listFile, gson.toJson(ListFile(regions)))
        }
        // Our last pick stays in sync when the site renamed or moved it.
        val sameAs = regions.find { it.id == last.id }
        // Only a change of API or name rewrites the pick; a changed address alone doesn't.
        if (sameAs != null && (sameAs.api != last.site || sameAs.name != last.name)) {
            save(Info(sameAs.id, sameAs.name, sameAs.api, sameAs.address))
        }
        // A change of the API address under us reconnects.
        if (site != siteBefore) Link.reconnect()
        MainMenu.refresh()
    }

    /**
     * Look for a dev server on this machine. `/api/status` answering with `dev: true` marks one,
     * and the region's Minecraft address comes from its `joinAddress`, falling back to localhost:25566.
     * Cheap: two tries with a 2 s timeout.
     */
    fun scanDev() {
        Client.BACKGROUND.execute {
            var found: Listed? = null
            for (port in DEV_PORTS) {
                val api = "http://localhost:$port"
                try {
                    val body = Http.get("$api/api/status", 2) ?: continue
                    val status = JsonParser.parseString(String(body)).asJsonObject
                    if (status["dev"]?.takeIf(JsonElement::isJsonPrimitive)?.asBoolean != true) continue
                    val address = status["joinAddress"]?.takeIf(JsonElement::isJsonPrimitive)?.asString.orEmpty()
                    // A `joinAddress` that isn't host or host:port falls back to localhost:25566.
                    found = Listed("dev", "DEV", api, address.takeIf { HOST.matches(it) } ?: "localhost:25566")
                    break
                } catch (e: Exception) {
                    continue
                }
            }
            // Same answer, nothing to redraw. Otherwise it shows up (or vanishes) on the menu.
            if (found?.api != devRegion?.api || found?.address != devRegion?.address) {
                val client = Client.mc
                client.execute {
                    devRegion = found
                    found?.let {
                        Decimated.LOG.info("[Decimated] Found a dev server: {} ({})", it.api, it.address)
                        measurePing(it.api)
                    }
                }
            }
        }
    }

    /** We clicked a region on the menu: remember it and reconnect if its API differs. */
    fun choose(region: Listed) {
        // Worked out before `save`, which replaces `last` and with it what `site` returns.
        val changed = region.api != site
        save(Info(region.id, region.name, region.api, region.address))
        Decimated.LOG.info("[Decimated] Chose region {} ({})", region.name, region.api)
        if (changed) Link.reconnect()
        MainMenu.refresh()
    }

    private fun save(info: Info) {
        // Set before writing, so a failed write still keeps the choice for this run.
        last = info
        runCatching {
            Files.createDirectories(file.parent)
            Files.writeString(file, gson.toJson(info))
        }.onFailure { Decimated.LOG.warn("[Decimated] Couldn't save the region: {}", it.toString()) }
    }

    private fun received(info: RegionNetwork.RegionInfo) {
        val site = info.site.trimEnd('/')
        // A server can't aim us at our own site or at anything that doesn't look sane.
        if (!valid(site, info.address) || site == Client.SITE) {
            Decimated.LOG.warn("[Decimated] The server sent a region we don't accept ({}), keeping {}", site, Region.site)
            return
        }
        // The address we joined wins, the one the server sent is the fallback.
        val address = Game.serverAddress().ifEmpty { info.address }
        val sameAs = regions.find { it.api == site }
        // A region picked from the menu keeps its list identity.
        val region = Info(sameAs?.id.orEmpty(), sameAs?.name ?: info.name.take(32), site, address)
        // An unchanged join writes nothing and doesn't reconnect.
        if (region.site == last.site && region.address == last.address && region.name == last.name) return
        // Compared with the effective site, fallback included, not just `last.site`; the local
        // `site` shadows the property, hence `Region.site`.
        val siteChanged = region.site != Region.site
        save(region)
        Decimated.LOG.info("[Decimated] Playing in region {} ({})", region.name.ifEmpty { "main" }, region.site)
        if (siteChanged) Link.reconnect()
        MainMenu.refresh()
    }
}
