package dev.decimated.client.screen

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import dev.decimated.client.Client
import dev.decimated.client.gfx.Hud
import dev.decimated.client.gfx.Look
import dev.decimated.client.net.Link
import net.minecraft.client.gui.screens.Screen

/**
 * The admin "Editor": the server's admin panel data, fetched over the link with `admin:data` and `admin:players`.
 * Shows the world, the loot crates counted by type, every clan with its owner first and the players; a picked
 * player's details come with `admin:player`, and `admin:do` gives them coins.
 */
class AdminPanelScreen(previous: Screen?) : DecimatedScreen("editor", previous) {

    companion object {
        private val gson = Gson()

        fun open() {
            Client.onGameThread { Client.mc.setScreen(AdminPanelScreen(Client.mc.screen)) }
        }
    }

    class Chest(val key: String = "", val type: String = "")

    class Clan(val id: Long = 0, val name: String = "", val tag: String = "", val owner: String = "", val members: List<Member>? = null)

    class Member(val uuid: String = "", val name: String = "", val online: Boolean = false)

    class World(val day: Long = 0, val players: Int = 0, val maxPlayers: Int = 0, val zombies: Int = 0, val crates: Int = 0, val airdrops: Int = 0)

    class Player(val uuid: String = "", val name: String = "", val online: Boolean = false, val level: Int = 0, val balance: Long = 0)

    class Now(val health: Double = 0.0, val maxHealth: Double = 0.0, val thirst: Double = 0.0)

    private class Details(val now: Now? = null, val active: List<JsonElement>? = null, val waypoints: List<JsonElement>? = null)

    private class Players(val players: List<Player>? = null)

    private class Data(val chests: List<Chest>? = null, val clans: List<Clan>? = null, val world: World? = null)

    private var data: Data? = null
    private var message: String? = null
    private var players: List<Player>? = null
    private var selected: Player? = null
    private var details: Details? = null
    /** The server's answer to the last action. */
    private var answer: String? = null

    override fun init() {
        if (data == null) load()
    }

    private fun load() {
        if (Link.state != Link.State.ONLINE) {
            message = "The link to the server isn't up."
            return
        }
        message = null
        Link.send("admin:data") { reply ->
            // A refusal comes back as {ok: false, message}.
            val refused = (reply as? JsonObject)?.get("message")?.asString
            if (refused != null) { data = null; message = refused } else data = gson.fromJson(reply, Data::class.java)
        }
        loadPlayers()
    }

    private fun loadPlayers() {
        Link.send("admin:players") { reply ->
            val list = gson.fromJson(reply, Players::class.java)?.players
            players = list
            selected = selected?.let { s -> list?.firstOrNull { it.uuid == s.uuid } }
        }
    }

    private fun select(player: Player) {
        selected = player
        details = null
        Link.send("admin:player", mapOf("uuid" to player.uuid)) { reply ->
            if (selected?.uuid == player.uuid) details = gson.fromJson(reply, Details::class.java)
        }
    }

    private fun giveCoins(player: Player) {
        Link.send("admin:do", mapOf("action" to "player.coins", "uuid" to player.uuid, "amount" to 100, "mode" to "add")) { reply ->
            answer = (reply as? JsonObject)?.get("message")?.asString
            loadPlayers()
        }
    }

    override fun pressed(button: Look.Button) {
        when {
            button.id == "done" -> onClose()
            button.id == "refresh" -> load()
            button.id == "coins" -> selected?.let(::giveCoins)
            button.id.startsWith("player:") -> players?.firstOrNull { it.uuid == button.id.removePrefix("player:") }?.let(::select)
        }
    }

    override fun draw(width: Int, height: Int, mouseX: Int, mouseY: Int, partialTick: Float) {
        Hud.gradient(0, 0, width, height, 0xD0070505, 0xE80A0505)

        val w = minOf(440, width - 40)
        val left = width / 2 - w / 2
        Look.bigText("EDITOR", left, 14, 0xFFD6D3D1, 1.5)
        val world = data?.world
        Hud.text(if (world == null) "Loot crates and clans on this server"
            else "Day ${world.day} · ${world.players}/${world.maxPlayers} online · ${world.zombies} zombies · ${world.crates} crates · ${world.airdrops} airdrops",
            left, 32, 0xFF8F8A86, false)
        Hud.rect(left, 44, left + w, 45, 0xFF2A2626)

        val shown = data
        if (shown == null) {
            Hud.textCentered(message ?: "Loading...", width / 2, 80, 0xFF8F8A86, false)
        } else {
            val column = (w - 16) / 3
            val bottom = height - 36
            Hud.clip(left, 50, left + w, bottom)
            chests(shown.chests.orEmpty(), left, 52, column)
            clans(shown.clans.orEmpty(), left + column + 8, 52, column, bottom)
            Hud.endClip()
            players(left + 2 * (column + 8), 52, column, bottom, mouseX, mouseY)
        }
        answer?.let { Hud.textCentered(it, width / 2, height - 42, 0xFFD6D3D1, false) }

        button(Look.Button("refresh", "Refresh", width / 2 - 104, height - 28, 100, 20), mouseX, mouseY)
        button(Look.Button("done", "Done", width / 2 + 4, height - 28, 100, 20, true), mouseX, mouseY)
    }

    /** One line per crate type, most numerous first. */
    private fun chests(chests: List<Chest>, x: Int, y: Int, w: Int) {
        Hud.text("LOOT CRATES (${chests.size})", x, y, 0xFFE5484D, false)
        var ty = y + 14
        for ((type, count) in chests.groupingBy { it.type }.eachCount().entries.sortedByDescending { it.value }) {
            Hud.text(type.ifEmpty { "general" }, x + 4, ty, 0xFFD6D3D1, false)
            Hud.textRight("$count", x + w, ty, 0xFF8F8A86, false)
            ty += 11
        }
    }

    /** Each clan with its roster, the owner first; offline members are dimmed. */
    private fun clans(clans: List<Clan>, x: Int, y: Int, w: Int, bottom: Int) {
        Hud.text("CLANS (${clans.size})", x, y, 0xFFE5484D, false)
        var ty = y + 14
        for (clan in clans) {
            if (ty > bottom) break
            Hud.text("[${clan.tag}] ${clan.name}", x + 4, ty, 0xFFFFFFFF, false)
            Hud.textRight("${clan.members.orEmpty().size}", x + w, ty, 0xFF8F8A86, false)
            ty += 11
            for (member in clan.members.orEmpty().sortedByDescending { it.uuid == clan.owner }) {
                val owner = member.uuid == clan.owner
                Hud.text((if (owner) "Owner: " else "") + member.name, x + 10, ty, if (member.online) 0xFFD6D3D1 else 0xFF57534E, false)
                ty += 11
            }
            ty += 4
        }
    }

    /** The players, online first; the picked one's details and a button that gives them coins. */
    private fun players(x: Int, y: Int, w: Int, bottom: Int, mouseX: Int, mouseY: Int) {
        val list = players.orEmpty()
        Hud.text("PLAYERS (${list.size})", x, y, 0xFFE5484D, false)
        var ty = y + 14
        for (player in list) {
            if (ty > bottom - 60) break
            button(Look.Button("player:${player.uuid}", player.name, x, ty, w, 12), mouseX, mouseY)
            ty += 14
        }
        val who = selected ?: return
        Hud.text("${who.name} · Lv ${who.level} · ${who.balance} coins", x, ty + 4, 0xFFFFFFFF, false)
        details?.let { d ->
            d.now?.let { Hud.text("♥ ${it.health.toInt()}/${it.maxHealth.toInt()} · thirst ${it.thirst.toInt()}", x, ty + 15, 0xFFD6D3D1, false) }
            Hud.text("${d.waypoints.orEmpty().size} waypoint(s) · ${d.active.orEmpty().size} quest(s)", x, ty + 26, 0xFFD6D3D1, false)
        }
        button(Look.Button("coins", "+100 coins", x, ty + 38, w, 14), mouseX, mouseY)
    }
}
