package dev.decimated.client.feature

import dev.decimated.client.Feature
import dev.decimated.client.gfx.Game
import dev.decimated.client.gfx.Hud
import dev.decimated.client.gfx.World
import dev.decimated.client.net.Link
import net.minecraft.world.level.GameType
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * The in-game tab list, redrawn: every player with their rank, skin head, clan tag, a latency
 * indicator, a level coloured by tier and a kill count when the roster has them, in one or two
 * columns under a header with the day, clock and survivor count. The vanilla tab list is hidden.
 */
object TabList : Feature() {
    private const val PAD = 8
    private const val ROW_HEIGHT = 12
    private const val COLUMN_WIDTH = 230
    private const val PER_COLUMN = 12

    private const val TEXT = 0xFFE7E5E4L
    private const val MUTED = 0xFF8F8A86L

    init {
        Hud.hideVanilla("tab_list")
    }

    /** Level thresholds and their colours, highest first. */
    private val TIERS = listOf(
        50 to 0xFFFBBF24L, 30 to 0xFFE879F9L,
        15 to 0xFF7DD3FCL, 5 to 0xFF4ADE80L, 0 to 0xFFA8A29EL,
    )

    private class Row(
        val uuid: String,
        val name: String,
        val ping: Int,
        val spectator: Boolean,
        val level: Int?,
        val clan: String?,
        val kills: Int?,
        val order: Int,
    )

    private fun rows(): List<Row> {
        // Roster entries by uuid, with their position in the roster.
        val extras = Link.roster?.players().orEmpty().withIndex()
            .associate { it.value.uuid to (it.index to it.value) }
        return Game.players().map { info ->
            val uuid = info.profile.id.toString()
            val extra = extras[uuid]?.second
            Row(
                uuid, info.profile.name, info.latency,
                info.gameMode == GameType.SPECTATOR,
                extra?.level, extra?.clan, extra?.kills,
                extras[uuid]?.first ?: Int.MAX_VALUE
            )
        }.sortedWith(compareBy({ it.order }, { it.name.lowercase() }))
    }

    /** Three signal bars for a ping: green under 80ms, amber under 180, red beyond; bars only. */
    private fun pingBars(ping: Int, x: Int, y: Int) {
        val bars = when {
            // A ping of zero or less lights no bars.
            ping <= 0 -> 0
            ping < 80 -> 3
            ping < 180 -> 2
            else -> 1
        }
        val lit = when (bars) {
            3 -> 0xFF4ADE80L
            2 -> 0xFFFCD34DL
            else -> 0xFFF05252L
        }
        for (i in 0..2) {
            // Bars are 3, 5 and 7 pixels tall, bottom-aligned on y + 8, each 2 wide with a 1-pixel
            // gap.
            val h = 3 + i * 2
            val top = y + 8 - h
            Hud.rect(x + i * 3, top, x + i * 3 + 2, y + 8, if (i < bars) lit else 0x40FFFFFFL)
        }
    }

    private fun drawRow(row: Row, rank: Int, x: Int, y: Int, self: Boolean) {
        // The own-row highlight replaces the alternating stripe, which falls on even ranks.
        if (self) Hud.rect(x, y - 2, x + COLUMN_WIDTH, y + ROW_HEIGHT - 2, 0x30D61F26)
        else if (rank % 2 == 0) Hud.rect(x, y - 2, x + COLUMN_WIDTH, y + ROW_HEIGHT - 2, 0x14FFFFFF)
        Hud.textRight("$rank", x + 18 - 4, y, MUTED)
        Hud.face(row.uuid, x + 4 + 14, y - 1, 9)
        var tx = x + 4 + 14 + 13
        row.clan?.let {
            val tag = "[$it] "
            Hud.text(tag, tx, y, 0xFF7DD3FCL)
            tx += Hud.textWidth(tag)
        }
        Hud.text(row.name, tx, y, when {
            self -> 0xFFFFFFFFL
            row.spectator -> MUTED
            else -> TEXT
        })
        // Right side, right-aligned: [kills] level  bars  -- pushed leftward in that order.
        val right = x + COLUMN_WIDTH - 4
        pingBars(row.ping, right - 8, y)
        val level = row.level
        val levelText = level?.let { "Lv ${World.formatNumber(it)}" } ?: "--"
        // TIERS runs highest first, so the first threshold at or below the level wins: level 31
        // takes the 30 colour.
        val tier = level?.let { l -> TIERS.first { l >= it.first }.second } ?: MUTED
        Hud.textRight(levelText, right - 14, y, tier)
        row.kills?.let { Hud.textRight("⚔ ${World.formatNumber(it)}", right - 58, y, 0xFFF87171L) }
    }

    override fun render(width: Int, height: Int, partialTick: Float) {
        if (!Game.tabHeld()) return
        val rows = rows()
        // Two columns when the crowd outgrows twelve rows and the window is wide enough for both.
        val columns = if (rows.size > PER_COLUMN && width >= COLUMN_WIDTH * 2 + PAD * 5) 2 else 1
        // Rows per column, rounded up: 25 rows in two columns gives 13. The floor of 1 keeps one
        // empty row of panel height when nobody is listed.
        val perColumn = max(1, ceil(rows.size.toDouble() / columns).toInt())
        val panelWidth = columns * COLUMN_WIDTH + (columns - 1) * PAD + PAD * 2
        val header = 34
        // Header 34 plus 22 for the footer line; 12 rows give 34 + 144 + 22 = 200.
        val panelHeight = header + perColumn * ROW_HEIGHT + 22
        val left = width / 2 - panelWidth / 2
        val top = 26
        val right = left + panelWidth

        Hud.rect(left, top, right, top + panelHeight, 0xD80C0909L)
        // Hazard stripes along the top edge.
        for (x in left until right step ROW_HEIGHT) {
            Hud.rect(x, top, min(x + ROW_HEIGHT / 2, right), top + 2, 0xFFFACC15L)
            Hud.rect(min(x + ROW_HEIGHT / 2, right), top, min(x + ROW_HEIGHT, right), top + 2, 0xFF1C1917L)
        }

        val day = Game.day().toInt()
        val time = Game.dayTime()
        val night = World.isNight(time)
        Hud.textCentered("☣ DECIMATED", width / 2, top + 7, 0xFFD61F26L)
        val max = Link.roster?.max?.takeIf { it > 0 }?.let { " / $it" }.orEmpty()
        Hud.textCentered(
            (if (night) "☾" else "☀") + " Day $day · ${World.clock(time)}   ·   ${rows.size}" +
                "$max survivors", width / 2, top + 19, MUTED
        )
        Hud.rect(left + PAD, top + header - 3, right - PAD, top + header - 2, 0x30FFFFFF)

        val self = Game.uuid()
        for ((i, row) in rows.withIndex()) {
            // Columns fill top to bottom first: with 13 per column, index 15 lands in column 1,
            // slot 2.
            val column = i / perColumn
            val slot = i % perColumn
            val x = left + PAD + column * (COLUMN_WIDTH + PAD)
            val y = top + header + 2 + slot * ROW_HEIGHT
            drawRow(row, i + 1, x, y, row.uuid == self)
        }

        val fy = top + panelHeight - 14
        Hud.rect(left + PAD, fy - 4, right - PAD, fy - 3, 0x30FFFFFF)
        Hud.textCentered(
            if (night) "The horde is hunting." else "Scavenge while the sun is up.",
            width / 2, fy, if (night) 0xFFF05252L else 0xFFFCD34DL
        )
    }
}
