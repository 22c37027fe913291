/*
 * The main menu screen: it pulls the site's status and this player's record in the background,
 * then rebuilds its layout and paints the whole menu on every frame. Fetched data lives in
 * volatile companion fields, which the background task writes and the render thread reads, so each
 * section checks for null and falls back to placeholder text. Each draw calls layout first, which
 * adds the region, join and menu buttons that the button loop then paints. Each draw also records
 * the link rectangles and the news-card height. The next click or hover test uses those values.
 */
package dev.decimated.client.screen

import com.google.gson.Gson
import com.google.gson.JsonParser
import dev.decimated.client.Client
import dev.decimated.client.ClientEvents
import dev.decimated.client.Region
import dev.decimated.client.Startup
import dev.decimated.client.gfx.Game
import dev.decimated.client.gfx.Hud
import dev.decimated.client.gfx.LobbyBackground
import dev.decimated.client.gfx.Look
import dev.decimated.client.gfx.World
import dev.decimated.client.net.Http
import dev.decimated.client.script.ClientScripts
import net.minecraft.client.gui.screens.ConnectScreen
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.multiplayer.resolver.ServerAddress
import net.neoforged.neoforge.client.gui.ModListScreen
import org.lwjgl.glfw.GLFW
import java.util.Locale

/**
 * Instance fields hold only per-frame layout and click geometry, while the fetched data sits in
 * the companion, so it survives reopening the screen and is shared with lobbyInfo.
 */
class MainMenu : DecimatedScreen("menu") {

    /** The site's /api/status response. */
    class Status {
        /**
         * The setters are private, so only Gson's field-based parsing in refresh fills these; a
         * section absent from the JSON stays null, and draw checks each one before use.
         */
        var joinAddress: String? = null
            private set
        var status: Online? = null
            private set
        var world: WorldInfo? = null
            private set
        var database: Database? = null
            private set

        /**
         * Every constructor parameter has a default, so Kotlin emits a no-arg constructor and Gson
         * starts from these defaults, leaving missing keys at 0, "" or null.
         */
        class Online(val online: Int = 0, val max: Int = 0, val players: List<Player>? = null)
        class Player(val uuid: String = "", val name: String = "", val level: Int = 0, val clan: String? = null)
        class WorldInfo(
            val day: Int = 0,
            val time: String = "",
            val isNight: Boolean = false,
            val nextPhase: String = "",
            val minutesToNextPhase: Int = 0,
        )
        /**
         * When totals are absent, drawCasualty shows "--" instead of a number.
         */
        class Database(val totals: Totals? = null)
        class Totals(val deaths: Long = 0L, val zombieKills: Long = 0L, val playerKills: Long = 0L, val players: Long = 0L)
    }
    /** The local player's record from the web (/api/player). */
    class Card(
        val name: String = "",
        val level: Int = 0,
        val clan: ClanCard? = null,
        val playerKills: Long = 0L,
        val zombieKills: Long = 0L,
        val deaths: Long = 0L,
    )
    /**
     * Tag and members may be null; clanOfCard ignores a clan missing either, so the clan card and
     * the clan part of lobbyInfo appear only when both are present.
     */
    class ClanCard(
        val tag: String? = null,
        val name: String = "",
        val owner: String? = null,
        val members: List<Member>? = null,
        val online: Int = 0,
        val zombieKills: Long = 0L,
    ) {
        class Member(
            val uuid: String = "",
            val name: String = "",
            val level: Int = 0,
            val online: Boolean = false,
            val owner: Boolean = false,
        )
    }
    /** A survivor shown in the lobby: an online player or a member of the card's clan. */
    class Survivor(val uuid: String, val name: String, val clan: String?, val online: Boolean)

    /**
     * Replaced on every draw, so click hit-tests against the rectangles from the most recent
     * frame.
     */
    private var links = ArrayList<Link>()
    /**
     * Counts tick calls on this screen instance and is not reset, so the update check fires on
     * every 1200th tick.
     */
    private var ticks = 0
    /**
     * Height returned by the previous drawCard; the hover test reads it before the current frame
     * updates it, so on the first frame (0) the news card cannot be hovered.
     */
    private var newsH = 0

    private class Link(val url: String, val x: Int, val y: Int, val w: Int, val h: Int)

    private data class Layout(val cardY: Int, val cardH: Int, val columnX: Int, val columnW: Int)

    override fun init() {
        /**
         * Reopening the menu within 5 seconds of the last fetch reuses the cached companion data
         * without another request.
         */
        if (System.currentTimeMillis() - lastFetch > 5000) refresh()
    }

    override fun tick() {
        // lastFetch is stamped when refresh starts, not when it finishes, so a slow or failed
        // request still waits 30 seconds before the next try.
        if (System.currentTimeMillis() - lastFetch > 30_000) refresh()
        ticks++
        // Re-check for client/mod updates about once a minute.
        if (ticks % 1200 == 0) Startup.checkForUpdates()
    }

    override fun shouldCloseOnEsc() = false

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // Ctrl + R: check for updates, reload the client scripts and refresh the menu.
        if (keyCode == GLFW.GLFW_KEY_R && modifiers and GLFW.GLFW_MOD_CONTROL != 0) {
            Client.toast("Decimated", "Checking for updates...")
            Startup.checkForUpdates()
            ClientScripts.checkForUpdate()
            // Scripts are checked for an update before reload, then refresh re-fetches menu data
            // regardless of the throttle.
            ClientScripts.reload()
            refresh()
            return true
        }
        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    override fun click(x: Double, y: Double, mouse: Int): Boolean {
        if (mouse == 0) {
            // Only the left button hits links; bounds are half-open, so a point on the right or
            // bottom edge misses.
            links.firstOrNull { x >= it.x && x < it.x + it.w && y >= it.y && y < it.y + it.h }
                ?.let {
                    Client.sound("minecraft:ui.button.click", 0.25f)
                    Client.openUrl(it.url)
                    return true
                }
        }
        // Links take precedence over the base screen's buttons; only a left click nobody handled
        // falls through to ClientEvents.menuClick.
        if (super.click(x, y, mouse)) return true
        return mouse == 0 && ClientEvents.menuClick(x, y)
    }

    override fun pressed(button: Look.Button) {
        val mc = Client.mc
        when (button.id) {
            "join" -> {
                // Region address wins if not blank, else the status join address if non-blank,
                // else the fixed fallback; with no region address and no status yet, the fallback
                // is used.
                val address = Region.address.ifBlank { status?.joinAddress?.takeIf { it.isNotBlank() } ?: "play.server.example" }
                ConnectScreen.startConnecting(this, mc, ServerAddress.parseString(address),
                    ServerData("Decimated", address, ServerData.Type.OTHER), false, null)
            }
            "region" -> mc.setScreen(RegionScreen(this))
            "updates" -> mc.setScreen(UpdateLogScreen(this))
            "settings" -> mc.setScreen(SettingsScreen(this))
            "mods" -> mc.setScreen(ModListScreen(this))
            "quit" -> mc.stop()
        }
    }

    private fun layout(width: Int, height: Int): Layout {
        // At width 800: columnX = max(12, 48) = 48 and columnW = min(190, max(150, 240)) = 190; at
        // width 400, 0.30 × 400 = 120 is raised to 150.
        val columnX = maxOf(12, (width * 0.06).toInt())
        val columnW = minOf(190, maxOf(150, (width * 0.30).toInt()))
        val cardH = 58
        val cardY = 56
        // A clan card takes 46 pixels: its 40-pixel body plus the 6-pixel gap above it.
        val clanH = if (clanOfCard() != null) 46 else 0
        val footer = height - 34 - clanH
        val entries = listOf(
            Triple("join", "Play Online", 0),
            Triple("settings", "Settings", 1),
            Triple("updates", "Update log", 1),
            Triple("mods", "Mods", 1),
            Triple("quit", "Exit Game", 2),
        )
        val top = cardY + cardH + 6
        val gap = 3
        // Row height splits the space between card and footer over five rows, clamped to 14..24:
        // height 480 without clan gives (446 − 120 − 12) / 5 = 62 → 24; height 240 gives 74 / 5 =
        // 14.
        val rh = ((footer - top - gap * (entries.size - 1)) / entries.size).coerceIn(14, 24)
        // The region picker is a small square to the left of the join button.
        val tag = Region.id.uppercase().take(3).ifEmpty { "?" }
        // A square rh wide, given the same rh + 2 height as the join button beside it.
        buttons.add(Look.Button("region", tag, columnX, top, rh, rh + 2))
        // Shadows the width parameter: the join button spans the column minus the square and its
        // 3-pixel gap.
        val width = columnW - rh - 3
        entries.forEachIndexed { i, entry ->
            val y = top + i * (rh + gap) + if (i > 0) 2 else 0
            // The triple's third value picks the style: 0 builds the wide join button next to the
            // square; 1 and 2 build full-width buttons, passing true for 1 and false for 2.
            val button = if (entry.third == 0)
                Look.Button(entry.first, entry.second, columnX + rh + 3, y, width, rh + 2, true)
            else
                Look.Button(entry.first, entry.second, columnX, y, columnW, rh, false, entry.third == 1)
            buttons.add(button)
        }
        return Layout(cardY, cardH, columnX, columnW)
    }

    /**
     * An empty skin texture draws nothing; arms are 3 texture pixels wide for slim skins, else 4,
     * and every part is scaled from texture-pixel offsets.
     */
    private fun skinFront(x: Int, y: Int, scale: Double) {
        val skin = Hud.skin("")
        if (skin.isEmpty()) return
        val arm = if (Hud.slimSkin("")) 3 else 4
        fun part(px: Int, py: Int, u: Int, v: Int, w: Int, h: Int) =
            Hud.textureRegion(skin, x + px * scale, y + py * scale, w * scale, h * scale, u, v, w, h, 64, 64)
        part(4, 0, 8, 8, 8, 8)             // head
        part(4, 0, 40, 8, 8, 8)            // hat
        part(4, 8, 20, 20, 8, 12)          // body
        part(4 - arm, 8, 44, 20, arm, 12)  // arms
        // The limbs on this side come from the lower half of the 64×64 skin layout.
        part(12, 8, 36, 52, arm, 12)
        part(4, 20, 4, 20, 4, 12)          // legs
        part(8, 20, 20, 52, 4, 12)
    }

    override fun draw(width: Int, height: Int, mouseX: Int, mouseY: Int, partialTick: Float) {
        val graphics = Hud.graphics ?: return
        val lt = layout(width, height)
        // When a lobby background is drawn it only gets a shade; otherwise the panorama and
        // backdrop replace it.
        if (LobbyBackground.draw(graphics, width, height)) {
            Look.lobbyShade(width, height)
        } else {
            renderPanorama(graphics, partialTick)
            Look.backdrop(width, height, false)
        }
        // Header band with logotype, version line, and the site links.
        val bannerH = 44
        Hud.rect(0, 0, width, bannerH, 0xF0050404L)
        Look.tornEdge(width, bannerH, 7, true, 0xF0050404L, 1)
        Hud.rect(0, bannerH + 7, width, bannerH + 8, 0x30E5484D)
        // The logotype, smaller on narrow screens, with its version line under it.
        val logoScale = if (width < 460) 2.5 else 3.0
        val logoW = Look.logo(lt.columnX, 8, logoScale)
        val version = "v${Client.modVersion}"
        // The version line is right-aligned to the logo's end, placed just below it at 12 + 8 ×
        // logoScale.
        Hud.text(version, lt.columnX + logoW - Hud.textWidth(version), 12 + 8 * logoScale, 0xFF57534EL, false)
        val titleX = lt.columnX + logoW + 18
        // The title block appears only if 140 pixels of it fit left of a 70-pixel margin kept for
        // the links.
        if (titleX + 140 < width - 70) {
            val name = "Decimated"
            Hud.text(name, titleX, 10, 0xFFE5484DL)
            Hud.text(" - Zombie Apocalypse", titleX + Hud.textWidth(name), 10, 0xFFD6D3D1L)
            Look.bigText("Main Menu", titleX, 22, 0xFFFFFFFFL, 1.5)
        }
        links = ArrayList()
        listOf("Website" to Client.SITE, "Guide" to "${Client.SITE}/guide").forEachIndexed { i, link ->
            val (name, url) = link
            // Width is scaled by 1.5 to match the bigText scale; the clickable height is fixed at
            // 12.
            val w = (Hud.textWidth(name) * 1.5).toInt()
            val x = width - 10 - w
            val y = 8 + i * 16
            val hovered = mouseX in x until x + w && mouseY in y until y + 12
            Look.bigText(name, x, y, if (hovered) 0xFFFFFFFFL else 0xFFE5484DL, 1.5)
            links.add(Link(url, x, y, w, 12))
        }
        Lobby.draw(width, height, lt.columnX + lt.columnW, LobbyBackground.available())
        // Player card.
        Hud.rect(lt.columnX, lt.cardY, lt.columnX + lt.columnW, lt.cardY + lt.cardH, 0xD0080606L)
        val me = card
        // Before the card loads, or if it has no name, the game's own player name is shown.
        Hud.text(me?.name?.takeIf { it.isNotEmpty() } ?: Game.playerName(), lt.columnX + 6, lt.cardY + 5, 0xFFFFFFFFL)
        Hud.rect(lt.columnX + 6, lt.cardY + 15, lt.columnX + lt.columnW - 40, lt.cardY + 16, 0xFFE5484DL)
        var lineY = lt.cardY + 20
        fun line(label: String, value: String, color: Number) {
            drawLine(lt.columnX, lineY, label, value, color)
            lineY += 9
        }
        if (me != null) {
            // With zero deaths the ratio is the raw kill count; 7 kills and 2 deaths give "3.50",
            // and Locale.ROOT keeps the decimal point a dot.
            val ratio = if (me.deaths > 0) String.format(Locale.ROOT, "%.2f", me.playerKills.toDouble() / me.deaths)
                        else me.playerKills.toString()
            line("Player kills: ", "${World.formatNumber(me.playerKills)} §7(K/D $ratio)", 0xFFE5484DL)
            line("Deaths: ", World.formatNumber(me.deaths), 0xFFE5484DL)
            line("Zombie kills: ", World.formatNumber(me.zombieKills), 0xFF4ADE80L)
            val clanTag = me.clan?.let { " §8· §b[${it.tag}] §7${it.name}" } ?: ""
            Hud.text("§cLevel ${World.formatNumber(me.level)}$clanTag", lt.columnX + 6, lineY + 1, 0xFFFFFFFFL, false)
        } else if (noRecord) {
            line("", "No record yet.", 0xFF8F8A86L)
            line("", "Join the server to start one.", 0xFF8F8A86L)
        } else {
            // reachable reflects only the status request, so a working site with a pending card
            // shows the loading line.
            line("", if (reachable) "Loading your record..." else "Records unavailable", 0xFF8F8A86L)
        }
        skinFront(lt.columnX + lt.columnW - 38, lt.cardY + 4, 1.6)

        // Menu buttons.
        for (button in buttons) {
            val hovered = button.contains(mouseX, mouseY)
            // The region square is painted here by hand; every other button goes through
            // Look.drawButton.
            if (button.id == "region") {
                Hud.rect(button.x, button.y, button.x + button.w, button.y + button.h,
                    if (hovered) 0xE01A0B0CL else 0xC0080606L)
                if (hovered) Hud.rect(button.x, button.y + button.h - 2, button.x + button.w, button.y + button.h, 0xFFE5484DL)
                Hud.textCentered(button.label, button.x + button.w / 2, button.y + button.h / 2 - 4, 0xFFFFFFFFL, false)
            } else {
                Look.drawButton(button, hovered)
            }
        }
        // The clan card sits 6 pixels below whatever button was added last.
        clanOfCard()?.let { clanCard(it, lt.columnX, buttons.last().y + buttons.last().h + 6, lt.columnW) }

        // Torn footer with the casualty totals.
        Look.tornEdge(width, height - 30, 7, false, 0xF0050404L, 50)
        Hud.rect(0, height - 30, width, height, 0xF0050404L)
        val totals = status?.database?.totals
        val center = width / 2.0
        // Missing totals render as "--" via drawCasualty.
        drawCasualty(width, center, "Survivors lost", totals?.deaths, height - 30 + 3)
        drawCasualty(width, center, "Infected put down", totals?.zombieKills, height - 30 + 15)
        Hud.text("§8♪ §7${MENU_TRACK}", 6, height - 32, 0xFF57534EL, false)
        Hud.text("Decimated ${Client.modVersion}", 6, height - 22, 0xFF57534EL, false)
        Hud.text("Ctrl + R checks for updates", 6, height - 12, 0xFF57534EL, false)
        val s = status
        val online = s?.status
        val world = s?.world
        // Online count and world time show only when the status, reachability, online block and
        // world block are all present.
        if (s != null && reachable && online != null && world != null) {
            Hud.textRight("§a● §f${online.online}/${online.max} §7survivors online §8· ${Region.pingLabel(Region.site)}", width - 6, height - 22, 0xFFFFFFFFL, false)
            // At night the phase reads as the hordes line; otherwise it names the next phase and
            // its minutes.
            val phase = if (world.isNight) "§cthe hordes are out" else "§e${world.nextPhase} in ${world.minutesToNextPhase}m"
            Hud.textRight("§7Day ${world.day} · ${world.time} · $phase", width - 6, height - 12, 0xFFFFFFFFL, false)
        } else {
            Hud.textRight(if (reachable) "Checking on the server..." else "§c● §7Server unreachable", width - 6, height - 12, 0xFF8F8A86L, false)
        }
        val newsW = minOf(220, (width * 0.32).toInt())
        val newsX = width - newsW - 10
        // The news card needs a latest update and must clear the left column by 20 pixels.
        if (Updates.latest() != null && newsX > lt.columnX + lt.columnW + 20) {
            val newsY = 56
            val hovered = mouseX in newsX until newsX + newsW && mouseY in newsY until newsY + newsH
            // newsH is updated after the hover test, so hovering uses the previous frame's height.
            newsH = Updates.drawCard(newsX, newsY, newsW, hovered)
            // Makes the news card clickable as another "updates" button with the card's bounds.
            buttons.add(Look.Button("updates", "Update log", newsX, newsY, newsW, newsH))
        }
        ClientEvents.menuOverlay(width, height, mouseX, mouseY)
    }

    /** The card's clan: tag, name, online count, and as many members as fit on one line. */
    private fun clanCard(clan: ClanCard, x: Int, y: Int, w: Int) {
        // A null member list is treated as empty, so the count reads "/0".
        val members = clan.members ?: emptyList()
        Hud.rect(x, y, x + w, y + 40, 0xD0080606L)
        Hud.rect(x, y, x + 2, y + 40, 0xFF38BDF8L)
        Hud.text("§b[${clan.tag}] §f${clan.name}", x + 7, y + 5, 0xFFFFFFFFL, false)
        Hud.textRight("§a● §f${clan.online}§7/${members.size} online", x + w - 6, y + 5, 0xFFFFFFFFL, false)
        var mx = x + 7.0
        val limit = x + w - 6
        var shown = 0
        for (member in members) {
            val label = "${if (member.owner) "★" else ""}${member.name}"
            // The counter is the number not yet shown, including the current member: with 5
            // members and 3 fitting, the fourth fails and "+2" is printed.
            val more = "+${members.size - shown}"
            val labelW = Hud.textWidth(label) * 0.75
            // No counter space is reserved for the last member, since nothing would follow it.
            val moreW = if (shown < members.size - 1) Hud.textWidth(more) * 0.75 + 4 else 0.0
            // When the label plus counter no longer fits, the counter is printed in its place and
            // the loop stops.
            if (mx + labelW + moreW > limit) {
                Hud.textScaled(more, mx, y + 17, 0xFF8F8A86L, 0.75)
                break
            }
            Hud.textScaled(label, mx, y + 17, if (member.online) 0xFF4ADE80L else 0xFF57534EL, 0.75)
            mx += labelW + 5
            shown++
        }
        Hud.textScaled("§c⚔ §f${World.formatNumber(clan.zombieKills)} §7zombies put down together", x + 7, y + 28, 0xFFFFFFFFL, 0.75)
    }

    private fun drawLine(columnX: Int, y: Int, label: String, value: String, color: Number) {
        Hud.text(label, columnX + 6, y, 0xFFD6D3D1L, false)
        // The value starts exactly where the label's unscaled width ends.
        Hud.text(value, columnX + 6 + Hud.textWidth(label), y, color, false)
    }

    private fun drawCasualty(width: Int, center: Double, label: String, value: Long?, y: Int) {
        val text = "$label: "
        val number = value?.let { World.formatNumber(it) } ?: "--"
        // Below 460 pixels wide the totals drop to scale 1.0, otherwise 1.25.
        val textScale = if (width < 460) 1.0 else 1.25
        // The combined width is scaled so the label and number together are centred on center.
        val total = (Hud.textWidth(text) + Hud.textWidth(number)) * textScale
        Look.bigText(text, center - total / 2, y, 0xFF8F8A86L, textScale)
        Look.bigText(number, center - total / 2 + Hud.textWidth(text) * textScale, y, 0xFFE5484DL, textScale)
    }

    companion object {
        /** The music track named in the footer. */
        private const val MENU_TRACK = "Operation Scorpion - Main Theme (OST)"
        private const val CLAN_H = 40
        private val gson = Gson()
        /**
         * These are written by the background task and read on the render thread, hence volatile.
         */
        @Volatile var status: Status? = null
        @Volatile var reachable = true
        @Volatile var card: Card? = null
        @Volatile var noRecord = false
        @Volatile private var lastFetch = 0L

        /** Fetch the site's status and this player's card in the background,
         *  when a site is selected. */
        fun refresh() {
            // Stamped before any work, so init and tick throttling count from the start of the
            // fetch.
            lastFetch = System.currentTimeMillis()
            Region.scanDev()
            Updates.refresh()
            // Without a selected site no network requests are made, though dev regions and updates
            // are still refreshed.
            if (Region.site.isEmpty()) return
            Region.measurePing(Region.site)
            Client.BACKGROUND.execute {
                try {
                    // A missing body throws via error and is caught, marking the site unreachable;
                    // the previous status object is kept.
                    val body = Http.get("${Region.site}/api/status", 8L) ?: error("404")
                    status = gson.fromJson(String(body), Status::class.java)
                    reachable = true
                } catch (_: Exception) {
                    reachable = false
                }
                try {
                    val body = Http.get("${Region.site}/api/player/${Game.uuid()}", 8L)
                    // A null body means no record and leaves any earlier card in place; exceptions
                    // below leave card and noRecord unchanged.
                    if (body == null) noRecord = true
                    else {
                        card = gson.fromJson(JsonParser.parseString(String(body)), Card::class.java)
                        noRecord = false
                    }
                } catch (_: Exception) {
                }
            }
        }

        /** The lobby's survivors, keyed by uuid: the online players from the status
         *  plus the members of the card's clan, together with that clan's tag. */
        fun lobbyInfo(): Pair<List<Survivor>, String?> {
            // LinkedHashMap keeps insertion order, so online players come first; lowercase keys
            // merge uuids differing only in case.
            val entry = LinkedHashMap<String, Survivor>()
            status?.status?.players?.forEach { p ->
                entry[p.uuid.lowercase()] = Survivor(p.uuid, p.name, p.clan, true)
            }
            val myClan = clanOfCard()
            myClan?.members?.forEach { member ->
                val prior = entry[member.uuid.lowercase()]
                // A clan member replaces any player entry in place, takes the card's clan tag, and
                // stays online if either source says so.
                entry[member.uuid.lowercase()] = Survivor(
                    member.uuid, member.name, myClan.tag, member.online || prior?.online == true)
            }
            return entry.values.toList() to myClan?.tag
        }

        /** The card's clan, if it has both a member list and a tag. */
        fun clanOfCard(): ClanCard? = card?.clan?.takeIf { it.members != null && it.tag != null }
    }
}
