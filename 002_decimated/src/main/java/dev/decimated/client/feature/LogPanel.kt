package dev.decimated.client.feature

import dev.decimated.client.Client
import dev.decimated.client.LogBuffer
import dev.decimated.client.gfx.Hud
import dev.decimated.client.net.Link
import dev.decimated.client.net.ServerLogLine
import kotlin.math.ceil
import kotlin.math.roundToInt

object LogPanel {

    /** UI scale for the log lines — they render at this fraction of normal size. */
    private const val SCALE = 0.75
    /** Vertical pixels per line at [SCALE]. */
    private const val ROW = 9

    /** Which log this panel is showing. */
    enum class Source { CLIENT, SERVER }
    var source: Source = Source.CLIENT
        set(next) {
            // Clicking the current tab changes nothing and keeps the scroll position.
            if (next == field) return
            field = next
            // Ids from the other buffer mean nothing here, so scroll and the growth check start
            // over.
            scroll = 0
            lastNewest = -1
            if (field == Source.SERVER) Link.openServerLog() else Link.closeServerLog()
        }

    /** Lines scrolled up from the newest. */
    private var scroll = 0

    /** Newest line id last seen — detects growth while scrolled back. */
    private var lastNewest = -1L
    /** Line count from the last fetch, for the scroll limit and the scrollbar. */
    private var total = 0
    /** System-time of the last copy, for the toolbar acknowledgement. */
    private var copiedAt = 0L

    /** The CLIENT/SERVER tabs, in screen coordinates. */
    private class Tab(val source: Source, val x: Int, val y: Int, val w: Int, val h: Int)

    private var tabs: List<Tab> = emptyList()

    /**
     * The panel exists only in admin mode; clicks and scrolls are ignored otherwise.
     */
    fun visible(): Boolean = Admin.mode()

    /** The line as text, prefixed with its time, level and source. */
    private fun lineText(time: String, level: String, from: String, text: String): String =
        (if (time.isNotEmpty()) "[$time] [$level] [$from] " else "") + text

    /** Copies the shown log to the clipboard. */
    fun copy() {
        val text = if (source == Source.SERVER) Link.serverLog.joinToString("\n") { lineText(it.time, it.level, it.source, it.text) }
            else LogBuffer.text()
        Client.mc.keyboardHandler.setClipboard(text)
        copiedAt = System.currentTimeMillis()
    }

    /** Toolbar click — switches the source tab. */
    fun click(x: Double, y: Double): Boolean {
        if (!visible()) return false
        // Hit test is half-open, so adjacent tabs never both match.
        val tab = tabs.firstOrNull { x >= it.x && x < it.x + it.w && y >= it.y && y < it.y + it.h } ?: return false
        if (tab.source != source) {
            Client.sound("minecraft:ui.button.click", 0.25f)
            source = tab.source
        }
        return true
    }

    fun scrolled(amount: Double) {
        if (!visible()) return
        // Three lines per unit of wheel movement.
        scroll = (scroll + (amount * 3).roundToInt()).coerceIn(0, maxOf(0, total - 1))
    }

    /** Drops the server-log subscription. */
    fun closed() = Link.closeServerLog()

    /** One render line — a unified view over both buffers plus id for the cache key. */
    private data class Line(val id: Long, val time: String, val level: String, val source: String, val text: String)

    private data class Page(val total: Int, val newest: Long, val lines: List<Line>)

    private fun fetch(count: Int, skip: Int): Page {
        if (source == Source.CLIENT) {
            val lines = LogBuffer.lines(count, skip).map { Line(it.id, it.time, it.level, it.source, it.text) }
            // The page ends skip lines before the newest, so adding skip to its last id recovers
            // the newest id, given consecutive ids.
            return Page(LogBuffer.size(), lines.lastOrNull()?.id?.plus(skip)
                ?: -1L, lines)
        }
        // Scrollback past the start of the server buffer simply caps there.
        val all = Link.serverLog
        // Counts back skip lines from the end, clamped to 0. Example: 50 lines, skip 10, count 20
        // shows indices 20 to 39; a skip past the start gives an empty page.
        val end = maxOf(0, all.size - skip)
        return Page(all.size, all.lastOrNull()?.id ?: -1L,
            all.subList(maxOf(0, end - count), end).map { Line(it.id, it.time, it.level, it.source, it.text) })
    }

    /** Wrap cache, keyed by source and line id; cleared when the width changes. */
    private val wrapped = HashMap<String, List<String>>()
    private var wrappedWidth = 0.0

    /** The line's text, word-wrapped to [width] pixels. */
    private fun wrap(line: Line, width: Double): List<String> {
        if (width != wrappedWidth) { wrapped.clear(); wrappedWidth = width }
        // Ids from the two buffers may overlap, so the source is part of the key.
        val key = "$source:${line.id}"
        wrapped[key]?.let { return it }
        // Swaps the section sign so formatting codes in log text print as text instead of
        // recolouring it.
        val text = (if (line.source.isNotEmpty()) "[${line.source}] " else "") + line.text.replace('§', '&')
        val out = ArrayList<String>()
        if (Hud.textWidth(text) <= width) out.add(text) else {
            var current = ""
            for (word in text.split(' ')) {
                val candidate = if (current.isEmpty()) word else "$current $word"
                if (Hud.textWidth(candidate) <= width) { current = candidate; continue }
                if (current.isNotEmpty()) out.add(current)
                current = word
                // A word wider than the whole panel hard-breaks (binary search per cut).
                while (Hud.textWidth(current) > width && current.length > 1) {
                    var lo = 1; var hi = current.length
                    // Finds the longest prefix that fits; mid rounds up so lo = mid always
                    // advances. lo stays at least 1, so each cut takes a character even when one
                    // alone is too wide.
                    while (lo < hi) { val mid = (lo + hi + 1) / 2; if (Hud.textWidth(current.substring(0, mid)) <= width) lo = mid else hi = mid - 1 }
                    out.add(current.substring(0, lo)); current = current.substring(lo)
                }
            }
            if (current.isNotEmpty()) out.add(current)
        }
        // Bounds memory by dropping the whole cache instead of evicting single entries.
        if (wrapped.size > 2000) wrapped.clear()
        wrapped[key] = out
        return out
    }

    /** Level colours — a glance separates noise from trouble. */
    private fun colorOf(level: String): Long = when (level) {
        "WARN" -> 0xFFFCD34DL
        "ERROR", "FATAL" -> 0xFFF87171L
        else -> 0xFFD6D3D1L
    }

    fun draw(x: Int, y: Int, w: Int, h: Int) {
        Hud.gradient(x, y, x + w, y + h, 0xE8141212L, 0xE80C0B0BL)
        Hud.outline(x, y, w, h, 0xFF050404L)
        Hud.rect(x + 1, y + 1, x + w - 1, y + 2, 0xFF3A3534L)

        Hud.rect(x + 3, y + 3, x + 10, y + 4, 0xFFE5484DL)
        Hud.rect(x + 3, y + 3, x + 4, y + 10, 0xFFE5484DL)
        Hud.text("LOG", x + 8, y + 7, 0xFFE5484DL, false)

        // CLIENT | SERVER toggle.
        val tabList = ArrayList<Tab>()
        var tx = x + 14 + Hud.textWidth("LOG")
        for ((s, label) in listOf(Source.CLIENT to "CLIENT", Source.SERVER to "SERVER")) {
            val selected = s == source
            val w = Hud.textWidth(label) + 8
            Hud.rect(tx, y + 4, tx + w, y + 16, if (selected) 0xFF3A1416L else 0x60000000L)
            if (selected) Hud.rect(tx, y + 15, tx + w, y + 16, 0xFFE5484DL)
            Hud.text(label, tx + 4, y + 6, if (selected) 0xFFFFFFFFL else 0xFF8F8A86L, false)
            tabList.add(Tab(s, tx, y + 4, w, 12))
            tx += w + 2
        }
        tabs = tabList
        // Reopens every frame so the subscription returns if closed() ran while SERVER is still
        // selected.
        if (source == Source.SERVER) Link.openServerLog()

        // Shows the copy acknowledgement for 1.5 seconds after copy().
        val hint = if (System.currentTimeMillis() - copiedAt < 1500) "§aCopied to clipboard" else "§7Ctrl+C §8copy · §7scroll"
        Hud.textScaled(hint, x + w - 8 - Hud.textWidth(hint) * SCALE, y + 8, 0xFF8F8A86L, SCALE)

        val inset = 6
        val bx = x + inset; val by = y + 19
        val bw = w - 14                            // leaves room for the scrollbar on the right
        val bh = h - 25
        Hud.rect(bx - 1, by - 2, bx + bw + 1, by - 1, 0xFF2A2626L)

        // Lines fit the height reserved up top, drawn at SCALE. Until the server
        // log arrives, say so instead of leaving the area empty.
        val innerW = bw / SCALE
        val innerH = bh / SCALE
        // One extra row fills the partly visible row at the top. Example: bh 100 gives innerH
        // about 133.3, ceil(14.8) = 15, plus 1 is 16.
        val rows = ceil(innerH / ROW).toInt() + 1
        var page = fetch(rows, scroll)
        // Scrolled back: pin the window to the same lines as it grows.
        if (scroll > 0 && lastNewest >= 0 && page.newest > lastNewest) {
            // Adds the growth since the last frame to keep the same lines in view, capped at the
            // oldest line. Example: scroll 10, lastNewest 100, newest 104 gives scroll 14.
            scroll = minOf(page.total - 1, scroll + (page.newest - lastNewest).toInt())
            page = fetch(rows, scroll)
        }
        if (source == Source.SERVER && page.lines.isEmpty()) {
            Hud.textScaled("§7" + if (Link.serverLogReceived) "The server log is empty" else "Waiting for the server log...", bx + 2, by + 4, 0xFF8F8A86L, SCALE)
        }
        lastNewest = page.newest
        total = page.total

        val timeW = Hud.textWidth("00:00:00 ")
        val textW = innerW - timeW                 // wrapped rows align under the text, not the time
        Hud.clip(bx, by, bx + bw, by + bh)
        Hud.layer {
            Hud.translate(bx, by); Hud.scale(SCALE)
            // Draws newest at the bottom and stacks older lines upward until past the top edge.
            var rowY = innerH
            for (i in page.lines.indices.reversed()) {
                if (rowY <= 0) break
                val line = page.lines[i]
                val wrap = wrap(line, textW)
                rowY -= wrap.size * ROW
                if (line.time.isNotEmpty()) Hud.text(line.time, 0, rowY, 0xFF57534EL, false)
                val color = colorOf(line.level)
                wrap.forEachIndexed { row, text -> Hud.text(text, timeW, rowY + row * ROW, color, false) }
            }
        }
        Hud.endClip()

        if (page.total > rows) {                   // scrollbar
            val sx = x + w - 5
            Hud.rect(sx, by, sx + 2, by + bh, 0x40FFFFFF)
            // The thumb height follows the share of lines in view, never under 8 pixels.
            val thumb = maxOf(8, bh * rows / page.total)
            val maxScroll = maxOf(1.0, (page.total - rows).toDouble())
            val fromBottom = minOf(1.0, scroll / maxScroll)
            // Scroll 0 puts the thumb at the bottom, matching newest-at-bottom order.
            val thumbY = (by + (bh - thumb) * (1 - fromBottom)).toInt()
            Hud.rect(sx, thumbY, sx + 2, thumbY + thumb, 0xFFE5484DL)
        }
        if (scroll > 0) {
            val hint = "§7↓ $scroll newer line${if (scroll == 1) "" else "s"}"
            val hw = Hud.textWidth(hint) * SCALE
            Hud.rect(x + w - 12 - hw, y + h - 13, x + w - 8, y + h - 4, 0xE0000000L)
            Hud.textScaled(hint, x + w - 10 - hw, y + h - 11, 0xFF8F8A86L, SCALE)
        }
    }
}
