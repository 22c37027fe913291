/*
 * Keeps an in-memory list of updates fetched as JSON from the site's updates endpoint and draws
 * the newest one as a card. refresh runs the download on the client's background executor and
 * swaps in a new list. The render thread reads that list through latest(), and the volatile fields
 * make the new list visible there. unseen and markSeen compare the newest hash with the one stored
 * in Settings. ago, fit and drawCard turn the newest update into text and pixels.
 */
package dev.decimated.client.screen

import com.google.gson.Gson
import dev.decimated.client.Client
import dev.decimated.client.Settings
import dev.decimated.client.gfx.Hud
import dev.decimated.client.gfx.Look
import dev.decimated.client.net.Http
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.min
import kotlin.math.sin

/**
 * Client-side cache of /api/updates, refetched at most every five minutes unless forced. Drives
 * the "latest update" card.
 */
object Updates {

    /**
     * Every parameter has a default, so Kotlin generates a no-arg constructor, and fields missing
     * from the JSON keep these empty values.
     */
    class Update(val hash: String = "", val short: String = "", val time: String = "", val title: String = "", val points: List<String>? = null) {
        /**
         * Parsed on every read, and null when the time is empty or not an ISO offset timestamp.
         */
        val at: OffsetDateTime? get() = runCatching { OffsetDateTime.parse(time) }.getOrNull()
        fun points(): List<String> = points ?: emptyList()
    }
    private class Answer(val updates: List<Update>? = null)

    @Volatile var list: List<Update> = emptyList()
        private set
    /**
     * Set only when a fetch failed and there is no earlier list to show.
     */
    @Volatile var failed = false
        private set
    /**
     * Stamped before the request starts, so a failed request still blocks the next unforced
     * refresh for the full window.
     */
    @Volatile private var lastFetch = 0L
    private val gson = Gson()

    fun latest(): Update? = list.firstOrNull()

    /** True when the latest update differs from the one the user last saw. */
    fun unseen(): Boolean = latest()?.hash?.let { it != Settings.values.lastSeenUpdate } == true

    /**
     * Returns early when there is no update or the hash is already stored, so Settings.save runs
     * only on a real change.
     */
    fun markSeen() {
        val h = latest()?.hash ?: return
        if (Settings.values.lastSeenUpdate == h) return
        Settings.values.lastSeenUpdate = h
        Settings.save()
    }

    fun refresh(force: Boolean = false) {
        // 5 * 60_000 is 300000 ms, which is five minutes.
        if (!force && System.currentTimeMillis() - lastFetch < 5 * 60_000) return
        lastFetch = System.currentTimeMillis()
        Client.BACKGROUND.execute {
            try {
                // A null body is turned into an exception so it follows the same failure path as a
                // network error.
                val out = Http.get("${Client.SITE}/api/updates?limit=150", 10)
                    ?: throw IllegalStateException("404")
                // A missing updates array gives an empty list, and entries with blank titles are
                // dropped.
                list = gson.fromJson(String(out, Charsets.UTF_8), Answer::class.java).updates
                    ?.filter { it.title.isNotBlank() } ?: emptyList()
                failed = false
            } catch (e: Exception) {
                // The old list stays in place on failure.
                failed = list.isEmpty()
            }
        }
    }

    /**
     * For example, 90 minutes gives "1 hour ago", 2000 gives "yesterday", 3000 gives "2 days ago",
     * and 20160 or more gives a local date.
     */
    fun ago(update: Update): String {
        val t = update.at ?: return ""
        val m = Duration.between(t.toInstant(), Instant.now()).toMinutes()
        return when {
            m < 1 -> "just now"
            m < 60 -> "$m minute${if (m == 1L) "" else "s"} ago"
            m < 1440 -> "${m / 60} hour${if (m / 60 == 1L) "" else "s"} ago"
            m < 2880 -> "yesterday"
            m < 14 * 1440 -> "${m / 1440} days ago"
            else -> t.atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH))
        }
    }

    fun fit(text: String, width: Int): String {
        if (Hud.textWidth(text) <= width) return text
        var n = text.length
        // Shortens one character at a time until the prefix plus "..." fits; if nothing fits, the
        // result is just "...".
        while (n > 0 && Hud.textWidth(text.substring(0, n) + "...") > width) n--
        return text.substring(0, n).trimEnd() + "..."
    }

    /** Draws the "latest update" card and returns its height, or 0 when there is no update. At
     * most two title lines and three points are shown. */
    fun drawCard(x: Int, y: Int, w: Int, hover: Boolean): Int {
        val u = latest() ?: return 0
        val pad = 8; val inner = w - pad * 2
        val titleLines = min(2, Hud.wrappedHeight(u.title, inner) / Hud.lineHeight())
        val titleH = titleLines * Hud.lineHeight()
        val pts = u.points().take(3)
        // The height adds the padding, a 15px header, the title, a 4px gap, 10px per point, 10px
        // for the overflow line, and 6+10+6 for the footer link.
        val h = pad + 15 + titleH + 4 + pts.size * 10 + (if (u.points().size > 3) 10 else 0) + 6 + 10 + 6
        Hud.gradient(x, y, x + w, y + h, 0xE0201B1A, 0xE0120F0E)
        Hud.outline(x, y, w, h, if (hover) 0xFF6B2A2C else 0xFF050404)
        Hud.rect(x, y, x + 2, y + h, 0xFFE5484D)

        var yy = y + pad
        Look.bigText("LATEST UPDATE", x + pad, yy, 0xFFE5484D, 1)
        var tx = x + pad + Hud.textWidth("LATEST UPDATE") + 6
        if (unseen()) {
            // Pulsing badge so an unseen update stands out.
            val s = "NEW"
            // Alpha swings from 0x90 to 0xFF about every 1.57 seconds.
            val a = (0.5 + 0.5 * sin(System.currentTimeMillis() / 250.0))
            val col = (((0x90 + 0x6F * a).toInt()) shl 24) or 0xD61F26
            Hud.rect(tx, yy - 2, tx + Hud.textWidth(s) + 6, yy + 9, col)
            Hud.text(s, tx + 3, yy, 0xFFFFFFFF, false)
            tx += Hud.textWidth(s) + 10
        }
        Hud.textRight(ago(u), x + w - pad, yy, 0xFF57534E, false)
        yy += 15

        // The clip cuts the wrapped title off at the two-line cap.
        Hud.clip(x + pad, yy, x + pad + inner, yy + titleH)
        Hud.wrappedText(u.title, x + pad, yy, inner, 0xFFFFFFFF)
        Hud.endClip()
        yy += titleH + 4
        for (p in pts) {
            Hud.rect(x + pad + 1, yy + 3, x + pad + 3, yy + 5, 0xFFE5484D)
            Hud.text(fit(p, inner - 8), x + pad + 7, yy, 0xFF8F8A86, false)
            yy += 10
        }
        if (u.points().size > 3) {
            Hud.text("+${u.points().size - 3} more", x + pad + 7, yy, 0xFF57534E, false)
            yy += 10
        }
        Hud.text("Update log  »", x + pad, yy + 6, if (hover) 0xFFFFFFFF else 0xFFE5484D, false)
        return h
    }
}
