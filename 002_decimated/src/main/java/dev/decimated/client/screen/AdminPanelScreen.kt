/*
 * Builds the admin editor from the JSON replies that Link.send hands to callbacks. load fetches
 * the panel data and the player list, select fetches one player's details, and act sends an
 * admin:do request and then reloads. The replies land in private fields that draw reads every
 * frame, so a section appears only once its reply has come in. Pressing a row fills actions with
 * pairs of a label and a field-building lambda. The do:N buttons call that lambda when pressed, so
 * the edit box's words are read at that moment, not when the row was picked.
 */
package dev.decimated.client.screen

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import dev.decimated.client.Client
import dev.decimated.client.gfx.Hud
import dev.decimated.client.gfx.Look
import dev.decimated.client.net.Link
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * The admin "Editor": the server's admin panel data, fetched over the link with `admin:data` and `admin:players`.
 * Shows the world, the loot crates counted by type and each crate, the NPCs, every clan with its owner first, the
 * wild and the players; a picked player's details come with `admin:player`. Picking a row offers its `admin:do`
 * actions in a row at the bottom, beside a box for the names and numbers some of them take.
 */
class AdminPanelScreen(previous: Screen?) : DecimatedScreen("editor", previous) {

    companion object {
        private val gson = Gson()

        fun open() {
            // Runs on the game thread, and the current screen becomes the one this screen returns
            // to.
            Client.onGameThread { Client.mc.setScreen(AdminPanelScreen(Client.mc.screen)) }
        }
    }

    /**
     * Every parameter has a default, so Kotlin gives the class a no-argument constructor for Gson
     * to use, and keys missing from a reply keep these defaults.
     */
    class Chest(val key: String = "", val type: String = "", val x: Int = 0, val y: Int = 0, val z: Int = 0)

    class Npc(val uuid: String = "", val kind: String = "", val name: String = "")

    /**
     * members may be absent from a reply, so every reader wraps it in orEmpty.
     */
    class Clan(val id: Long = 0, val name: String = "", val tag: String = "", val owner: String = "", val members: List<Member>? = null)

    class Member(val uuid: String = "", val name: String = "", val online: Boolean = false)

    class World(val day: Long = 0, val players: Int = 0, val maxPlayers: Int = 0, val zombies: Int = 0, val crates: Int = 0, val airdrops: Int = 0,
                val wildNow: Int = 0, val wildMax: Int = 0, val wildSettings: List<WildSetting>? = null)

    /**
     * step is how far one press of this setting's "-" or "+" action moves its value.
     */
    class WildSetting(val name: String = "", val value: Double = 0.0, val step: Double = 1.0)

    class Player(val uuid: String = "", val name: String = "", val online: Boolean = false, val level: Int = 0, val balance: Long = 0)

    class Now(val health: Double = 0.0, val maxHealth: Double = 0.0, val thirst: Double = 0.0)

    /**
     * active and waypoints stay raw JSON, since only their sizes are shown.
     */
    private class Details(val now: Now? = null, val active: List<JsonElement>? = null, val waypoints: List<JsonElement>? = null)

    private class Players(val players: List<Player>? = null)

    private class Data(val chests: List<Chest>? = null, val npcs: List<Npc>? = null, val clans: List<Clan>? = null, val world: World? = null)

    /**
     * Stays null until an admin:data reply maps, and goes back to null on a refusal. While it is
     * null, draw shows message in place of the columns.
     */
    private var data: Data? = null
    /**
     * Shown only while data is null. A null message shows "Loading...".
     */
    private var message: String? = null
    private var players: List<Player>? = null
    /**
     * Re-pointed to the matching Player on every player reload, and dropped when that uuid is
     * gone.
     */
    private var selected: Player? = null
    /**
     * Cleared as soon as another player is picked, and filled later by that player's reply.
     */
    private var details: Details? = null
    /** The server's answer to the last action. */
    private var answer: String? = null
    /** What the picked row offers: each action's label and the `admin:do` fields it sends (read when pressed). */
    private var actions: List<Pair<String, () -> Map<String, Any>>> = emptyList()
    private var box: EditBox? = null

    override fun init() {
        // The box's x works out to draw's left edge, apart from rounding. With width 1000 both are
        // 500 - 220 = 280, and the action buttons start 84 px to the right of it at 364.
        box = addRenderableWidget(EditBox(font, width / 2 - minOf(220, width / 2 - 20), height - 50, 80, 14, Component.literal("Text")).apply {
            setMaxLength(48)
            setHint(Component.literal("Name TAG, amount"))
        })
        // Fetches only while no panel data is held, so a later init keeps what is already on
        // screen.
        if (data == null) load()
    }

    /** The box's words, the [n]th or "". */
    private fun word(n: Int) = box?.value?.trim()?.split(Regex("\\s+"))?.getOrNull(n).orEmpty()

    private fun load() {
        // With the link down nothing is sent. If data is already held, the old panel stays on
        // screen and this message is not shown.
        if (Link.state != Link.State.ONLINE) {
            message = "The link to the server isn't up."
            return
        }
        // Clears any earlier message so that "Loading..." shows until the reply arrives.
        message = null
        Link.send("admin:data") { reply ->
            // A refusal comes back as {ok: false, message}.
            val refused = (reply as? JsonObject)?.get("message")?.asString
            // A reply with a message string empties the panel and shows that text instead.
            // Otherwise Gson maps the reply onto Data and ignores keys that have no field.
            if (refused != null) { data = null; message = refused } else data = gson.fromJson(reply, Data::class.java)
        }
        // The player list goes out as a separate request, whatever the data reply turns out to be.
        loadPlayers()
    }

    private fun loadPlayers() {
        Link.send("admin:players") { reply ->
            val list = gson.fromJson(reply, Players::class.java)?.players
            players = list
            // Keeps the pick across reloads by uuid and swaps in the fresh Player, so its level
            // and balance are current.
            selected = selected?.let { s -> list?.firstOrNull { it.uuid == s.uuid } }
        }
    }

    private fun select(player: Player) {
        selected = player
        details = null
        // A reply that arrives after another player was picked fails the uuid check and is
        // dropped, so details always match the pick.
        Link.send("admin:player", mapOf("uuid" to player.uuid)) { reply ->
            if (selected?.uuid == player.uuid) details = gson.fromJson(reply, Details::class.java)
        }
    }

    /** Runs one action on the server, says its answer (a crate's contents for `chest.info`) and reloads. */
    private fun act(fields: Map<String, Any>) {
        Link.send("admin:do", fields) { reply ->
            val o = reply as? JsonObject
            // A reply with neither message nor items clears the answer line.
            answer = o?.get("message")?.asString
            // For chest.info, the item list replaces the message. Items of count 3 "Bandage" and 1
            // "Rope" give "3 Bandage, 1 Rope", and an empty array gives "It's empty.".
            o?.getAsJsonArray("items")?.let { items ->
                answer = items.joinToString { "${it.asJsonObject["count"].asInt} ${it.asJsonObject["name"].asString}" }.ifEmpty { "It's empty." }
            }
            // Reloading both the data and the players shows the action's effect.
            load()
        }
    }

    /** The actions [names] (`chest.refill` offered as "Refill"), each sending [fields] too. */
    private fun offer(prefix: String, names: List<String>, fields: Map<String, Any>) {
        // Each lambda adds action = prefix.name to the fixed fields, so offer("chest", ["refill"],
        // …) gives "Refill" sending action chest.refill.
        actions = names.map { name -> name.replaceFirstChar(Char::uppercase) to { fields + ("action" to "$prefix.$name") } }
    }

    override fun pressed(button: Look.Button) {
        // The id is the text after the first colon: a uuid, a crate key, a clan id, "clanId/uuid",
        // a setting name or an action index, depending on the prefix.
        val id = button.id.substringAfter(':')
        when {
            button.id == "done" -> onClose()
            button.id == "refresh" -> load()
            // The id is an index into actions, and its lambda runs now, reading the box as it
            // stands.
            button.id.startsWith("do:") -> act(actions[id.toInt()].second())
            // Picking a player also fetches their details. The coin actions send 100 for add and
            // take, and the box's first word for set.
            button.id.startsWith("player:") -> players?.firstOrNull { it.uuid == id }?.let { player ->
                select(player)
                actions = listOf("+100 coins" to "add", "-100 coins" to "take", "Set coins" to "set").map { (label, mode) ->
                    label to { mapOf("action" to "player.coins", "uuid" to player.uuid, "mode" to mode, "amount" to if (mode == "set") word(0) else "100") }
                }
            }
            button.id.startsWith("chest:") -> offer("chest", listOf("refill", "empty", "ready", "info", "open", "remove"), mapOf("key" to id))
            button.id.startsWith("npc:") -> {
                // An NPC row gets four npc.* actions from offer, and the three npc.move modes are
                // appended after them.
                offer("npc", listOf("use", "inventory", "here", "remove"), mapOf("uuid" to id))
                actions = actions + listOf("still", "wander", "place").map { mode ->
                    mode.replaceFirstChar(Char::uppercase) to { mapOf("action" to "npc.move", "uuid" to id, "mode" to mode) }
                }
            }
            // The box's words give name, tag and owner in that order, so "Foo FOO bar" creates
            // clan Foo tagged FOO.
            button.id == "clans" -> actions = listOf("New clan" to { mapOf("action" to "clan.create", "name" to word(0), "tag" to word(1), "owner" to word(2)) })
            button.id.startsWith("clan:") -> actions = listOf(
                "Rename" to { mapOf("action" to "clan.rename", "id" to id, "name" to word(0), "tag" to word(1)) },
                "Add" to { mapOf("action" to "clan.add", "id" to id, "player" to word(0)) },
                "Disband" to { mapOf("action" to "clan.disband", "id" to id) })
            // The id "clanId/uuid" is split at its first slash into the clan id and the member's
            // uuid.
            button.id.startsWith("member:") -> offer("clan", listOf("owner", "kick"), mapOf("id" to id.substringBefore('/'), "uuid" to id.substringAfter('/')))
            // Builds four spawn actions in this order: Soldier, Survivor, Soldier far, Survivor
            // far.
            button.id == "wild" -> actions = listOf("near", "far").flatMap { where ->
                listOf("soldier", "survivor").map { role ->
                    role.replaceFirstChar(Char::uppercase) + (if (where == "far") " far" else "") to { mapOf("action" to "wild.spawn", "role" to role, "where" to where) }
                }
            }
            // The two actions step the setting down and up. Its value is looked up again when
            // pressed, so after a reload each press builds on the newest value. With value 5.0 and
            // step 0.5 the labels are "-0.5" and "+0.5", and they send 4.5 and 5.5.
            button.id.startsWith("wild:") -> data?.world?.wildSettings?.firstOrNull { it.name == id }?.let { s ->
                actions = listOf(-s.step, s.step).map { by -> (if (by < 0) "$by" else "+$by") to { mapOf("action" to "wild.set", "name" to s.name, "value" to (data?.world?.wildSettings?.firstOrNull { it.name == s.name } ?: s).value + by) } }
            }
        }
    }

    override fun draw(width: Int, height: Int, mouseX: Int, mouseY: Int, partialTick: Float) {
        Hud.gradient(0, 0, width, height, 0xD0070505, 0xE80A0505)

        // The panel is at most 440 px wide, keeps a 20 px margin on each side of narrow screens,
        // and left centres it.
        val w = minOf(440, width - 40)
        val left = width / 2 - w / 2
        Look.bigText("EDITOR", left, 14, 0xFFD6D3D1, 1.5)
        val world = data?.world
        Hud.text(if (world == null) "Loot crates and clans on this server"
            else "Day ${world.day} · ${world.players}/${world.maxPlayers} online · ${world.zombies} zombies · ${world.crates} crates · ${world.airdrops} airdrops",
            left, 32, 0xFF8F8A86, false)
        Hud.rect(left, 44, left + w, 45, 0xFF2A2626)

        // A local copy lets the null check hold for the whole else branch.
        val shown = data
        if (shown == null) {
            Hud.textCentered(message ?: "Loading...", width / 2, 80, 0xFF8F8A86, false)
        } else {
            // Three columns with 8 px gaps, each (w - 16) / 3 wide. With w = 440 that is 141,
            // placed at left, left + 149 and left + 298.
            val column = (w - 16) / 3
            // The lists end above the answer line at height - 62 and the action row at height -
            // 50.
            val bottom = height - 66
            Hud.clip(left, 50, left + w, bottom)
            chests(shown.chests.orEmpty(), shown.npcs.orEmpty(), left, 52, column, bottom, mouseX, mouseY)
            clans(shown.clans.orEmpty(), shown.world, left + column + 8, 52, column, bottom, mouseX, mouseY)
            Hud.endClip()
            // The players column is drawn after the clip ends and keeps within its own lower
            // limit.
            players(left + 2 * (column + 8), 52, column, bottom, mouseX, mouseY)
        }
        answer?.let { Hud.textCentered(it, width / 2, height - 62, 0xFFD6D3D1, false) }
        // The picked row's actions, after the box.
        var ax = left + 84
        // Each action button is its label width plus 10 px, placed left to right with 4 px gaps.
        // The index becomes "do:i" for pressed.
        actions.forEachIndexed { i, (label, _) ->
            val bw = Hud.textWidth(label) + 10
            button(Look.Button("do:$i", label, ax, height - 50, bw, 14), mouseX, mouseY)
            ax += bw + 4
        }

        button(Look.Button("refresh", "Refresh", width / 2 - 104, height - 28, 100, 20), mouseX, mouseY)
        button(Look.Button("done", "Done", width / 2 + 4, height - 28, 100, 20, true), mouseX, mouseY)
    }

    /** One line per crate type, most numerous first, then each crate and each NPC to pick (as many as fit). */
    private fun chests(chests: List<Chest>, npcs: List<Npc>, x: Int, y: Int, w: Int, bottom: Int, mouseX: Int, mouseY: Int) {
        Hud.text("LOOT CRATES (${chests.size})", x, y, 0xFFE5484D, false)
        var ty = y + 14
        // Counts crates by type and lists the most numerous type first. A type with an empty name
        // is shown as "general".
        for ((type, count) in chests.groupingBy { it.type }.eachCount().entries.sortedByDescending { it.value }) {
            Hud.text(type.ifEmpty { "general" }, x + 4, ty, 0xFFD6D3D1, false)
            Hud.textRight("$count", x + w, ty, 0xFF8F8A86, false)
            ty += 11
        }
        for (chest in chests) {
            // Stops once the next row would pass bottom - 12. Returning here also skips the whole
            // NPC section.
            if (ty > bottom - 12) return
            button(Look.Button("chest:${chest.key}", "${chest.type.ifEmpty { "general" }} ${chest.x}, ${chest.y}, ${chest.z}", x, ty, w, 12), mouseX, mouseY)
            ty += 14
        }
        Hud.text("NPCS (${npcs.size})", x, ty + 4, 0xFFE5484D, false)
        ty += 18
        for (npc in npcs) {
            if (ty > bottom - 12) return
            // An NPC without a name is listed by its kind.
            button(Look.Button("npc:${npc.uuid}", npc.name.ifEmpty { npc.kind }, x, ty, w, 12), mouseX, mouseY)
            ty += 14
        }
    }

    /** Each clan with its roster, the owner first; offline members are dimmed. Then the wild and its settings. */
    private fun clans(clans: List<Clan>, world: World?, x: Int, y: Int, w: Int, bottom: Int, mouseX: Int, mouseY: Int) {
        // The header is itself a button, and pressing it offers "New clan".
        button(Look.Button("clans", "CLANS (${clans.size})", x, y - 2, w, 12), mouseX, mouseY)
        var ty = y + 14
        for (clan in clans) {
            // Uses break rather than return, so the wild section is still reached and then checks
            // the same limit.
            if (ty > bottom - 12) break
            button(Look.Button("clan:${clan.id}", "[${clan.tag}] ${clan.name}", x, ty, w - 12, 11), mouseX, mouseY)
            Hud.textRight("${clan.members.orEmpty().size}", x + w, ty, 0xFF8F8A86, false)
            ty += 12
            // Descending on a boolean puts the owner first. The sort is stable, so the other
            // members keep the reply's order.
            for (member in clan.members.orEmpty().sortedByDescending { it.uuid == clan.owner }) {
                if (ty > bottom - 12) break
                val owner = member.uuid == clan.owner
                // The clickable row goes straight into buttons. Its visible label is drawn just
                // below with Hud.text, with the owner prefix and a dim colour for offline members.
                buttons += Look.Button("member:${clan.id}/${member.uuid}", member.name, x + 10, ty, w - 10, 11)
                Hud.text((if (owner) "Owner: " else "") + member.name, x + 10, ty, if (member.online) 0xFFD6D3D1 else 0xFF57534E, false)
                ty += 11
            }
            ty += 4
        }
        // No wild section is drawn without world data or once the column is full.
        if (world == null || ty > bottom - 12) return
        button(Look.Button("wild", "THE WILD (${world.wildNow}/${world.wildMax})", x, ty + 4, w, 12), mouseX, mouseY)
        ty += 18
        for (setting in world.wildSettings.orEmpty()) {
            if (ty > bottom - 12) return
            button(Look.Button("wild:${setting.name}", "${setting.name} ${setting.value}", x, ty, w, 12), mouseX, mouseY)
            ty += 14
        }
    }

    /** The players, online first, and the picked one's details. */
    private fun players(x: Int, y: Int, w: Int, bottom: Int, mouseX: Int, mouseY: Int) {
        val list = players.orEmpty()
        Hud.text("PLAYERS (${list.size})", x, y, 0xFFE5484D, false)
        var ty = y + 14
        for (player in list) {
            // Player rows stop 60 px above bottom, which leaves room for the three detail lines at
            // ty + 4, ty + 15 and ty + 26.
            if (ty > bottom - 60) break
            button(Look.Button("player:${player.uuid}", player.name, x, ty, w, 12), mouseX, mouseY)
            ty += 14
        }
        val who = selected ?: return
        Hud.text("${who.name} · Lv ${who.level} · ${who.balance} coins", x, ty + 4, 0xFFFFFFFF, false)
        // details arrives after the pick, so at first only the name line shows.
        details?.let { d ->
            d.now?.let { Hud.text("♥ ${it.health.toInt()}/${it.maxHealth.toInt()} · thirst ${it.thirst.toInt()}", x, ty + 15, 0xFFD6D3D1, false) }
            Hud.text("${d.waypoints.orEmpty().size} waypoint(s) · ${d.active.orEmpty().size} quest(s)", x, ty + 26, 0xFFD6D3D1, false)
        }
    }
}
