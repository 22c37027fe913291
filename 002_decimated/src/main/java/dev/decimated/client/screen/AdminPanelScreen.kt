package dev.decimated.client.screen

import com.google.gson.Gson
import com.google.gson.JsonObject
import dev.decimated.client.Client
import dev.decimated.client.gfx.Hud
import dev.decimated.client.gfx.Look
import dev.decimated.client.net.Link
import net.minecraft.client.gui.screens.Screen

/**
 * The admin "Editor": the server's admin panel data, fetched over the link with `admin:data`.
 * Shows the loot crates counted by type and every clan with its owner first.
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

    private class Data(val chests: List<Chest>? = null, val clans: List<Clan>? = null)

    private var data: Data? = null
    private var message: String? = null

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
            if (refused != null) message = refused else data = gson.fromJson(reply, Data::class.java)
        }
    }

    override fun pressed(button: Look.Button) {
        when (button.id) {
            "done" -> onClose()
            "refresh" -> load()
        }
    }

    override fun draw(width: Int, height: Int, mouseX: Int, mouseY: Int, partialTick: Float) {
        Hud.gradient(0, 0, width, height, 0xD0070505, 0xE80A0505)

        val w = minOf(440, width - 40)
        val left = width / 2 - w / 2
        Look.bigText("EDITOR", left, 14, 0xFFD6D3D1, 1.5)
        Hud.text("Loot crates and clans on this server", left, 32, 0xFF8F8A86, false)
        Hud.rect(left, 44, left + w, 45, 0xFF2A2626)

        val shown = data
        if (shown == null) {
            Hud.textCentered(message ?: "Loading...", width / 2, 80, 0xFF8F8A86, false)
        } else {
            val half = (w - 12) / 2
            val bottom = height - 36
            Hud.clip(left, 50, left + w, bottom)
            chests(shown.chests.orEmpty(), left, 52, half)
            clans(shown.clans.orEmpty(), left + half + 12, 52, half, bottom)
            Hud.endClip()
        }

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
}
