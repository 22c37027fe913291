/*
 * Shows a centred panel when the server sends a "looted" message, naming the chest and counting
 * down to its restock. The message handler replaces the single shared notice and plays a lock
 * sound; render reads that notice each frame, derives slide-in, fade and progress from its age,
 * and clears it after it fades. leave drops any pending notice.
 */
package dev.decimated.client.feature

import com.google.gson.JsonElement

import dev.decimated.client.Client
import dev.decimated.client.Feature
import dev.decimated.client.gfx.Game
import dev.decimated.client.gfx.Hud
import dev.decimated.client.gfx.Look
import dev.decimated.client.net.Link

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * "Already looted" notice: shown when the server reports a looted chest, with
 * a live countdown until it restocks.
 */
object LootedNotice : Feature() {

    private const val SHOW_MS = 2_800L
    private const val FADE_MS = 400L
    private const val POP_MS = 160.0

    /**
     * Times are wall-clock milliseconds; restockAt is absolute, and refillMs scales the progress
     * bar.
     */
    private class Notice(val name: String, val restockAt: Long, val refillMs: Double, val at: Long)

    private var notice: Notice? = null

    init {
        Link.onServer("looted") { raw: JsonElement? ->
            val p = raw?.asJsonObject
            val now = System.currentTimeMillis()
            val again = notice?.let { now - it.at < SHOW_MS } == true   // already showing: no second sting
            // A repeat restarts the timer; a missing or non-positive refillMs becomes 1 so the
            // division in render stays defined.
            notice = Notice(
                name = p?.get("name")?.asString?.takeIf { it.isNotEmpty() } ?: "Supplies",
                restockAt = now + (p?.get("restockMs")?.asLong ?: 0L),
                refillMs = p?.get("refillMs")?.asDouble?.takeIf { it > 0 } ?: 1.0,
                at = now,
            )
            if (!again) Client.sound("minecraft:block.chest.locked", volume = 0.6f)
        }
    }

    override fun leave() { notice = null }

    /** "1h 24m" at an hour or more, otherwise "9:45". */
    private fun countdown(ms: Long): String {
        // Seconds round up: 585,000 ms gives "9:45", 5,401,000 ms gives "1h 30m", and negatives
        // show "0:00".
        val s = max(0L, ceil(ms / 1000.0).toLong())
        val h = s / 3600
        val m = s % 3600 / 60
        val sec = s % 60
        return if (h > 0) "${h}h ${m.toString().padStart(2, '0')}m" else "$m:${sec.toString().padStart(2, '0')}"
    }

    override fun render(width: Int, height: Int, partialTick: Float) {
        val n = notice ?: return
        if (!Game.inGame() || Game.hudHidden()) return
        val now = System.currentTimeMillis()
        val age = now - n.at
        // Once fully faded the notice is dropped, so later frames return early.
        if (age > SHOW_MS + FADE_MS) { notice = null; return }

        // Opacity holds at 1, then falls linearly: age 3000 gives 1 - 200/400 = 0.5.
        val fade = if (age > SHOW_MS) 1.0 - (age - SHOW_MS) / FADE_MS.toDouble() else 1.0
        val grow = min(1.0, age / POP_MS)

        val left = n.restockAt - now
        val timeLine = if (left > 0) "§7Restocks in §e${countdown(left)}" else "§aRestocked: open it again"

        val w = max(150, max(Hud.textWidth(n.name) + 46, Hud.textWidth(timeLine) + 46))
        val h = 42
        val x = width / 2 - w / 2
        // The panel starts 6 px lower and rises over POP_MS.
        val y = (height / 2 + 14 + (1 - grow) * 6).toInt()

        Hud.gradient(x, y, x + w, y + h, faded(0xE8201414, fade), faded(0xE8120C0C, fade))
        Hud.outline(x, y, w, h, faded(0xFF050404, fade))
        Hud.rect(x, y, x + 2, y + h, faded(0xFFE5484D, fade))                   // accent strip

        // a muted chest as the pictogram
        if (fade > 0.6) {
            Hud.tint(0.55, 0.5, 0.5, 1)
            Hud.item("minecraft:chest", x + 9, y + 11)
            Hud.tint(1, 1, 1, 1)
        }

        Hud.textScaled("ALREADY LOOTED", x + 32, y + 6, faded(0xFFE5484D, fade), 0.75)
        Look.bigText(n.name, x + 32, y + 14, faded(0xFFFFFFFF, fade), 1)
        Hud.text(timeLine, x + 32, y + 25, faded(0xFF8F8A86, fade), false)

        // restock progress along the base: fills as it comes back
        val progress = if (left > 0) 1.0 - left / n.refillMs else 1.0
        // With refillMs 60,000 and 15,000 ms left, progress is 0.75.
        Hud.bar(x + 2, y + h - 3, w - 3, 2, progress.coerceIn(0.0, 1.0),
            faded(0xFFFCD34D, fade), faded(0x60000000, fade))
    }
}
