/*
 * Lists the known regions as clickable rows and lets the player choose one. On init it asks Region
 * to refresh its list and pings, then queues one background status request per region. Each
 * request stores either "online/max" or "offline" in a shared map keyed by the region's API base,
 * and draw reads that map every frame. tick re-measures pings every 100 ticks, and pressed maps a
 * row button's id back to its region.
 */
package dev.decimated.client.screen

import com.google.gson.JsonParser
import dev.decimated.client.Client
import dev.decimated.client.Region
import dev.decimated.client.gfx.Hud
import dev.decimated.client.gfx.Look
import dev.decimated.client.net.Http
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.client.gui.screens.Screen

/** Pick which region to play on. Live status comes from each region's own API. */
class RegionScreen(previous: Screen?) : DecimatedScreen("regions", previous, false) {

    /**
     * Background threads write this map and the render thread reads it, hence the concurrent map;
     * a missing key means the request hasn't finished yet and is drawn as "...".
     */
    private val online = ConcurrentHashMap<String, String>()
    private var ticks = 0

    override fun tick() {
        ticks++
        if (ticks % 100 == 0) Region.measurePings()
    }

    override fun init() {
        Region.fetchList()
        Region.measurePings()
        // Only regions in the list at this moment get a status request; regions added later keep
        // showing "..." until init runs again.
        for (region in Region.regions) {
            Client.BACKGROUND.execute {
                online[region.api] = try {
                    // A null body and any parse or missing-field error all land in the catch, so
                    // every finished request leaves a string in the map.
                    val body = Http.get("${region.api}/api/status", 6) ?: throw IllegalStateException()
                    // Expects an object holding a "status" object with integer "online" and "max",
                    // e.g. {"status":{"online":12,"max":100}} becomes "12/100".
                    val status = JsonParser.parseString(String(body)).asJsonObject.getAsJsonObject("status")
                    "${status["online"].asInt}/${status["max"].asInt}"
                } catch (_: Exception) {
                    "offline"
                }
            }
        }
    }

    override fun pressed(button: Look.Button) {
        if (button.id == "back") {
            onClose()
            return
        }
        // A button id that matches no region does nothing and leaves the screen open.
        Region.regions.find { it.id == button.id }?.let {
            Region.choose(it)
            onClose()
        }
    }

    override fun draw(width: Int, height: Int, mouseX: Int, mouseY: Int, partialTick: Float) {
        Look.backdrop(width, height, true)
        val regions = Region.regions
        val w = minOf(320, width - 40)
        val rowH = 24
        val left = width / 2 - w / 2
        // Centres the rows vertically but never starts above y=50, e.g. height 480 with 5 regions
        // gives 240 - 5*28/2 = 170.
        val top = maxOf(50, height / 2 - regions.size * (rowH + 4) / 2)

        Look.bigText("CHOOSE A REGION", left, top - 30, 0xFFD6D3D1, 1.5)
        Hud.rect(left, top - 15, left + 40, top - 14, 0xFFE5484D)

        if (regions.isEmpty()) Hud.textCentered("Looking for regions...", width / 2, top + 8, 0xFF8F8A86, false)

        regions.forEachIndexed { i, region ->
            val y = top + i * (rowH + 4)
            val hover = mouseX in left until (left + w) && mouseY in y until (y + rowH)
            val active = region.api == Region.site

            Hud.rect(left, y, left + w, y + rowH, if (hover) 0xE01A0B0C else 0xC0080606)
            if (hover || active) Hud.rect(left, y, left + 2, y + rowH, 0xFFE5484D)

            Hud.text(region.name, left + 8, y + 4, if (active) 0xFFFFFFFF else 0xFFD6D3D1, false)
            Hud.textScaled(region.address, left + 8.0, y + 14.0, 0xFF57534E, 0.75)

            val status = online[region.api]
            val label = when {
                status == null -> "§7..."
                status == "offline" -> "§c● §7offline"
                else -> "§a● §f$status"
            }
            // Offline regions show no ping.
            val ping = if (status == "offline") "" else " §8· ${Region.pingLabel(region.api)}"
            Hud.textRight(label + ping + if (active) " §a✔" else "", left + w - 8, y + 8, 0xFFFFFFFF, false)
            buttons += Look.Button(region.id, region.name, left, y, w, rowH)
        }

        val backW = 120
        // coerceAtLeast(1) keeps one row of space for the "Looking for regions..." line when the
        // list is empty.
        button(
            Look.Button("back", "Back", width / 2 - backW / 2, top + regions.size.coerceAtLeast(1) * (rowH + 4) + 14, backW, 20),
            mouseX, mouseY,
        )

        Hud.textCentered(
            "Each region is its own world, with its own survivors and clans.",
            width / 2, height - 20, 0xFF8F8A86, false,
        )
    }
}
