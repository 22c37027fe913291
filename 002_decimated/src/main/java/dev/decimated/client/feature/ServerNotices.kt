/*
 * Registers handlers for three server messages, "notice", "headline" and "announce", and draws
 * each kind on the HUD every frame while it is still alive. Notices stack up to four deep, and a
 * repeat of the same text merges into a counter. A new headline replaces the current one, and
 * announcements wait in a queue and show one at a time near the top. All items share the & to §
 * code conversion and are timed with wall-clock milliseconds from their arrival, and leave() drops
 * every stored item.
 */
package dev.decimated.client.feature

import com.google.gson.JsonElement
import dev.decimated.client.Client
import dev.decimated.client.Feature
import dev.decimated.client.gfx.Game
import dev.decimated.client.gfx.Hud
import dev.decimated.client.gfx.Look
import dev.decimated.client.net.Link
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object ServerNotices : Feature() {
    /**
     * Rewrites only a recognised color or format code after &, so "&cHi" becomes "§cHi" while a
     * lone "&" followed by other text is left as is.
     */
    private val CODE = Regex("&([0-9a-fk-or])", RegexOption.IGNORE_CASE) // & → §
    /**
     * Matches color codes only, not formats, so tone() skips "&l" and looks at the next code.
     */
    private val FIRST = Regex("[&§]([0-9a-f])", RegexOption.IGNORE_CASE)

    /**
     * at is the first arrival and drives the slide-in, while bumpedAt resets on every repeat, so a
     * repeated notice restarts its lifetime without sliding in again.
     */
    private class Notice(val text: String, val color: Long, var times: Int, val at: Long, var bumpedAt: Long)
    private val notices = ArrayList<Notice>()
    private const val NOTICE_MS = 3200L
    private const val NOTICE_FADE_MS = 500L
    private const val NOTICE_SLIDE_MS = 160.0 // entry slide
    private const val MAX_NOTICES = 4

    private class Headline(val title: String, val subtitle: String, val at: Long, val stayMs: Long)
    private var headline: Headline? = null
    private const val HEADLINE_FADE_IN_MS = 250.0
    private const val HEADLINE_FADE_OUT_MS = 600.0

    private class Announcement(val text: String, val color: Long, val at: Long)
    private val announcements = ArrayDeque<String>()
    private var showing: Announcement? = null
    private const val ANNOUNCE_MS = 6000L

    private fun codes(text: String) = CODE.replace(text, "§$1")

    /**
     * Reads the raw text, so "&l&cHi" resolves to c and gets red, and text with no color code gets
     * the muted gray.
     */
    private fun tone(text: String) = when (FIRST.find(text)?.groupValues?.get(1)?.lowercase()) {
        "c", "4" -> 0xFFF87171
        "a", "2" -> 0xFF4ADE80
        "e", "6" -> 0xFFFCD34D
        "b", "3" -> 0xFF38BDF8
        "9" -> 0xFF38BDF8
        else -> 0xFFA8A29E
    }

    // Scales the color's own alpha by a.
    private fun alpha(color: Long, a: Double) =
        ((color ushr 24 and 0xFF) * a.coerceIn(0.0, 1.0)).roundToInt() shl 24 or (color.toInt() and 0xFFFFFF)

    init {
        Link.onServer("notice") { body ->
            val text = body?.asJsonObject?.get("text")?.asString ?: return@onServer
            val styled = codes(text)
            val now = System.currentTimeMillis()
            // A repeat merges only while the earlier copy is still on screen, that is within 3700
            // ms of its last bump, otherwise it becomes a new entry.
            val same = notices.firstOrNull { it.text == styled && now - it.bumpedAt < NOTICE_MS + NOTICE_FADE_MS }
            if (same != null) { same.times++; same.bumpedAt = now } // stack repeats
            else {
                notices.add(Notice(styled, tone(text), 1, now, now))
                // A fifth notice pushes out the oldest, which sits at index 0 because new ones are
                // appended.
                if (notices.size > MAX_NOTICES) notices.removeAt(0)
            }
        }
        Link.onServer("headline") { body ->
            val b = body?.asJsonObject ?: return@onServer
            // A headline without a title is ignored, and a missing subtitle or stayMs falls back
            // to an empty string or 3000 ms.
            headline = Headline(
                codes(b["title"]?.asString ?: return@onServer), codes(b["subtitle"]?.asString ?: ""),
                System.currentTimeMillis(), b["stayMs"]?.asLong ?: 3000,
            )
        }
        // Raw text is queued, and styling and tone are applied only when it is dequeued for
        // display.
        Link.onServer("announce") { body ->
            announcements.addLast(body?.asJsonObject?.get("text")?.asString ?: return@onServer)
        }
    }

    override fun leave() { notices.clear(); headline = null; announcements.clear(); showing = null }

    override fun render(width: Int, height: Int, partialTick: Float) {
        if (!Game.inGame() || Game.hudHidden()) return
        drawNotices(width, height)
        drawHeadline(width, height)
        drawAnnouncement(width)
    }

    private fun drawNotices(width: Int, height: Int) {
        if (notices.isEmpty()) return
        val now = System.currentTimeMillis()
        // Expired notices are pruned here at draw time, not when new ones arrive.
        notices.removeAll { now - it.bumpedAt >= NOTICE_MS + NOTICE_FADE_MS }
        // Newest at the bottom, older ones stacked above it.
        var y = height - 74
        for (n in notices.asReversed()) {
            val age = now - n.bumpedAt
            // After 3200 ms the notice fades linearly over 500 ms, for example age 3450 gives 1 -
            // 250/500 = 0.5.
            val fade = if (age > NOTICE_MS) 1 - (age - NOTICE_MS) / NOTICE_FADE_MS.toDouble() else 1.0
            // Slide runs from 0 to 1 over 160 ms and shifts the box down by (1 - slide) * 6 px, so
            // at 80 ms it sits 3 px low.
            val slide = min(1.0, (now - n.at) / NOTICE_SLIDE_MS)
            // Skipping before y -= 16 lets the notices above close the gap left by a nearly
            // invisible one.
            if (fade <= 0.02) continue
            val text = n.text + if (n.times > 1) "  §7×${n.times}" else ""
            val w = Hud.textWidth(text) + 16
            val x = width / 2 - w / 2
            val top = (y + (1 - slide) * 6).roundToInt()
            Hud.rect(x, top, x + w, top + 14, alpha(0xD8100C0C, fade * slide))
            Hud.rect(x, top, x + 2, top + 14, alpha(n.color, fade))
            Hud.text(text, x + 9, top + 3, alpha(0xFFFFFFFF, fade * slide), false)
            y -= 16
        }
    }

    private fun drawHeadline(width: Int, height: Int) {
        val h = headline ?: return
        val age = (System.currentTimeMillis() - h.at).toDouble()
        val total = HEADLINE_FADE_IN_MS + h.stayMs + HEADLINE_FADE_OUT_MS
        // With the default stayMs of 3000, the headline lasts 250 + 3000 + 600 = 3850 ms in total.
        if (age > total) { headline = null; return }
        val a = when {
            age < HEADLINE_FADE_IN_MS -> age / HEADLINE_FADE_IN_MS
            age > total - HEADLINE_FADE_OUT_MS -> (total - age) / HEADLINE_FADE_OUT_MS
            else -> 1.0
        }
        // The scale grows from 2.392 to 2.6 over the fade-in window and then holds.
        val slip = (0.92 + 0.08 * min(1.0, age / HEADLINE_FADE_IN_MS)) // subtle settle-in
        val scale = 2.6 * slip
        val titleW = Hud.textWidth(h.title) * scale
        val y = (height * 0.30).toInt()
        // The backing band is at least 120 px wide, plus 20 px of padding on each side.
        val band = max(titleW, 120.0)
        Hud.rect(
            (width / 2 - band / 2 - 20).toInt(), y - 8,
            (width / 2 + band / 2 + 20).toInt(), y + (8 * scale).toInt() + 26,
            alpha(0x90080606, a),
        )
        Look.bigText(h.title, (width / 2 - titleW / 2).toInt(), y, alpha(0xFFFFFFFF, a), scale)
        // Accent rule under the title.
        val ruleW = min(titleW, 80.0)
        Hud.rect((width / 2 - ruleW / 2).toInt(), y + (8 * scale).toInt() + 4,
            (width / 2 + ruleW / 2).toInt(), y + (8 * scale).toInt() + 5, alpha(0xFFE5484D, a))
        if (h.subtitle.isNotEmpty()) {
            val subScale = 1.25
            val subW = Hud.textWidth(h.subtitle) * subScale
            Look.bigText(h.subtitle, (width / 2 - subW / 2).toInt(), y + (8 * scale).toInt() + 10,
                alpha(0xFFFFFFFF, a), subScale)
        }
    }

    private fun drawAnnouncement(width: Int) {
        val now = System.currentTimeMillis()
        val cur = showing
        // The next announcement is dequeued only once none is showing or the current one is past
        // 6000 ms, so each gets its full time and a bell sound.
        if ((cur == null || now - cur.at > ANNOUNCE_MS) && announcements.isNotEmpty()) {
            val next = announcements.removeFirst()
            showing = Announcement(codes(next), tone(next), now)
            Client.sound("minecraft:block.note_block.bell", 0.4f, 1.4f)
        }
        val s = showing ?: return
        val age = now - s.at
        if (age > ANNOUNCE_MS) { showing = null; return }
        // Fades in over the first 200 ms and out over the last 500 ms.
        val a = when {
            age < 200 -> age / 200.0
            age > ANNOUNCE_MS - 500 -> (ANNOUNCE_MS - age) / 500.0
            else -> 1.0
        }
        // The box is capped at the screen width minus 16, and text past it is cut off by the clip
        // below.
        val w = min(width - 16, Hud.textWidth(s.text) + 30)
        val x = width / 2 - w / 2
        val y = 46
        Hud.rect(x, y, x + w, y + 16, alpha(0xE0100C0C, a))
        Hud.rect(x, y + 15, x + w, y + 16, alpha(s.color, a))
        Hud.text("§c☣", x + 6, y + 4, alpha(0xFFFFFFFF, a), false)
        Hud.clip(x + 18, y, x + w - 4, y + 16)
        Hud.text(s.text, x + 18, y + 4, alpha(0xFFFFFFFF, a), false)
        Hud.endClip()
    }
}
