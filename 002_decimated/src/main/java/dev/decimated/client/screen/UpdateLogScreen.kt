/*
 * Shows the Updates list as a scrollable column of day headers and update cards, newest first.
 * init refreshes the list and marks it seen, and tick keeps it marked seen while the screen is
 * open. Each frame, draw calls layout, which builds cached Row positions and only rebuilds them
 * when the width or update count changes. draw then clamps the scroll, clips to the view and draws
 * only the rows that overlap it, finding each card's update again by its hash. The mouse wheel
 * only moves the scroll value, and the next draw clamps it.
 */
package dev.decimated.client.screen

import dev.decimated.client.Client
import dev.decimated.client.gfx.Hud
import dev.decimated.client.gfx.Look
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import net.minecraft.Util
import net.minecraft.client.gui.screens.Screen

class UpdateLogScreen(previous: Screen?) : DecimatedScreen("updates", previous) {

    companion object {
        fun open() {
            Client.onGameThread { Client.mc.setScreen(UpdateLogScreen(Client.mc.screen)) }
        }
    }

    /**
     * Pixel offset into the content. It can be out of range between a wheel event and the next
     * draw.
     */
    private var scroll = 0.0
    private var rows: List<Row> = emptyList()
    /**
     * rowsFor and rowsCount record the width and list size the cached rows were built for; -1
     * forces a build on the first draw.
     */
    private var rowsFor = -1
    private var rowsCount = -1
    private var contentH = 0

    /**
     * Kind 0 is a day header whose text is the day. Kind 1 is a card whose text is the update hash
     * and whose right label is the time and short text. y is measured from the top of the content,
     * not the screen.
     */
    private class Row(val kind: Int, val text: String, val right: String, val y: Int, val h: Int)

    override fun init() {
        Updates.refresh()
        Updates.markSeen()
    }

    override fun tick() {
        // Keep it read while it's open.
        if (Updates.unseen()) Updates.markSeen()
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        // Each wheel step moves 24 px with no bounds check here.
        scroll -= scrollY * 24
        return true
    }

    override fun pressed(button: Look.Button) {
        when (button.id) {
            "done" -> onClose()
            "website" -> Util.getPlatform().openUri("${Client.SITE}/updates")
        }
    }

    private fun layout(w: Int) {
        val list = Updates.list
        // The rows are rebuilt only when the width or the number of updates changes.
        if (rowsFor == w && rowsCount == list.size) return
        val out = ArrayList<Row>()
        var y = 0
        var lastDay = ""
        val dayFmt = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ENGLISH)
        val timeFmt = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH)

        for (update in list) {
            // Updates with no timestamp get an empty day, so consecutive ones share a single blank
            // header.
            val local = update.at?.atZoneSameInstant(ZoneId.systemDefault())
            val day = local?.format(dayFmt) ?: ""
            if (day != lastDay) {
                // Adds an 8 px gap before every header except the first; a header takes 16 px plus
                // 2 px of spacing.
                if (out.isNotEmpty()) y += 8
                out += Row(0, day.uppercase(Locale.ROOT), "", y, 16)
                y += 18
                lastDay = day
            }
            // These wrap widths must match draw's: layout gets w - 8, so w - 8 - 70 and w - 8 - 30
            // equal draw's w - 78 and w - 38.
            val titleH = Hud.wrappedHeight(update.title, w - 70)
            var pointsH = 0
            for (point in update.points()) pointsH += Hud.wrappedHeight(point, w - 30) + 2
            // A title of 9 px plus two 9 px points gives pointsH 22 and h = 8 + 9 + 27 + 7 = 51,
            // so the next row starts 55 px lower.
            val h = 8 + titleH + (if (pointsH > 0) 5 + pointsH else 0) + 7
            // The right label reads "HH:mm · short", or just the short text when there is no
            // timestamp.
            out += Row(1, update.hash, local?.format(timeFmt)?.let { "$it · ${update.short}" } ?: update.short, y, h)
            y += h + 4
        }
        rows = out
        rowsFor = w
        rowsCount = list.size
        contentH = y
    }

    override fun draw(width: Int, height: Int, mouseX: Int, mouseY: Int, partialTick: Float) {
        Hud.gradient(0, 0, width, height, 0xD0070505, 0xE80A0505)
        Look.smear(width * 0.1, height * 0.82, width * 0.6, 8.0, -0.04, 48, 23)

        val w = minOf(440, width - 40)
        val left = width / 2 - w / 2

        Look.bigText("UPDATE LOG", left, 14, 0xFFD6D3D1, 1.5)
        Hud.text("Everything that changed on Decimated, newest first", left, 32, 0xFF8F8A86, false)
        Hud.rect(left, 44, left + w, 45, 0xFF2A2626)

        val top = 50
        val bottom = height - 36
        val list = Updates.list

        if (list.isEmpty()) {
            Hud.textCentered(
                if (Updates.failed) "Couldn't load the updates. Check your connection." else "Loading the updates...",
                width / 2, top + 30, 0xFF8F8A86, false,
            )
        } else {
            layout(w - 8)
            val viewH = bottom - top
            // The upper bound is 0 when all content fits, which pins the view to the top.
            scroll = scroll.coerceIn(0.0, maxOf(0, contentH - viewH).toDouble())
            val offset = top - scroll.toInt()
            // If two updates share a hash, associateBy keeps the last one. A card whose hash is no
            // longer in the list is skipped below.
            val byHash = list.associateBy { it.hash }

            Hud.clip(left, top, left + w, bottom)
            for (row in rows) {
                val y = offset + row.y
                // Skips rows that lie entirely above or below the visible band.
                if (y + row.h < top || y > bottom) continue
                if (row.kind == 0) {
                    Hud.rect(left, y + 2, left + 3, y + 12, 0xFFE5484D)
                    Look.bigText(row.text, left + 8, y + 3, 0xFFFFFFFF, 1)
                } else {
                    val update = byHash[row.text] ?: continue
                    // The identity check against the first element highlights the newest update.
                    val newest = update === list.first()
                    Hud.rect(left, y, left + w - 8, y + row.h, if (newest) 0xD0231A19 else 0xC0141110)
                    Hud.rect(left, y, left + 2, y + row.h, if (newest) 0xFFE5484D else 0xFF3A3432)

                    var ty = y + 8
                    ty += Hud.wrappedText(update.title, left + 10, ty, w - 78, 0xFFFFFFFF)
                    Hud.textRight(row.right, left + w - 16, y + 8, 0xFF57534E, false)

                    if (update.points().isNotEmpty()) ty += 5
                    for (point in update.points()) {
                        Hud.rect(left + 12, ty + 3, left + 14, ty + 5, 0xFFE5484D)
                        ty += Hud.wrappedText(point, left + 19, ty, w - 38, 0xFF8F8A86) + 2
                    }
                }
            }
            Hud.endClip()

            // Scrollbar if the list overflows.
            if (contentH > viewH) {
                // The thumb height matches the visible fraction, with a minimum of 16 px, e.g.
                // viewH 300 and contentH 900 give 100. It then moves across the remaining 200 px
                // as scroll goes from 0 to 600.
                val barH = maxOf(16, viewH * viewH / contentH)
                val barY = top + ((viewH - barH) * (scroll / (contentH - viewH))).toInt()
                Hud.rect(left + w - 3, top, left + w, bottom, 0x40FFFFFF)
                Hud.rect(left + w - 3, barY, left + w, barY + barH, 0xFFE5484D)
            }
        }

        val done = Look.Button("done", "Done", width / 2 - 104, height - 28, 100, 20, true)
        button(done, mouseX, mouseY)
        button(Look.Button("website", "On the website", width / 2 + 4, height - 28, 100, 20), mouseX, mouseY)
    }
}
