package dev.decimated.client.feature

import dev.decimated.client.Feature
import dev.decimated.client.Settings
import dev.decimated.client.gfx.Game
import dev.decimated.client.gfx.Hud
import dev.decimated.client.net.Link
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sign

/**
 * Clan members in the same world, shown as chips along the top of the screen,
 * placed by their bearing relative to the player's heading.
 */
object ClanMarkers : Feature() {
    /** Degrees either side of the heading a player is drawn on the strip. */
    private const val SPREAD = 70.0
    private const val Y = 21

    /**
     * From 1000 blocks up, one decimal of km is shown, so 1234 gives "1.2km". Locale.ROOT keeps
     * the decimal point a dot.
     */
    private fun distanceText(blocks: Double): String =
        if (blocks >= 1000) "%.1fkm".format(Locale.ROOT, blocks / 1000) else "${blocks.roundToInt()}m"

    override fun render(width: Int, height: Int, partialTick: Float) {
        if (!Settings.values.clanMarkers || !Game.inGame() || Game.hudHidden()) return
        val me = Link.player ?: return

        val mates = me.clanmates().filter { it.world == me.world }
        if (mates.isEmpty()) return

        val px = Game.x()
        val pz = Game.z()
        val yaw = Game.yaw()

        val half = (width * 0.42).toInt()
        val centreX = width / 2

        for (mate in mates) {
            val dx = mate.x - px
            val dz = mate.z - pz
            val dist = hypot(dx, dz)
            // Within 4 blocks the bearing swings on tiny moves, so such mates are not drawn.
            if (dist < 4) continue

            val bearing = atan2(-dx, dz) * 180 / PI
            // Folds the difference into -180 until 180, and the +540 undoes the negative remainder
            // of Kotlin's %. Bearing 170 with yaw -170 gives -20.
            val rel = (((bearing - yaw) % 360) + 540) % 360 - 180
            val off = abs(rel) > SPREAD

            // Beyond SPREAD the chip is pinned to the nearest edge with an arrow hint.
            var pos = if (off) sign(rel) else rel / SPREAD

            val text = buildString {
                if (off && pos < 0) append("◀ ")
                append(mate.name)
                append(' ')
                append(distanceText(dist))
                if (off && pos > 0) append(" ▶")
            }
            val textW = Hud.textWidth(text)
            val chipW = 10 + textW + 6
            // A pos of -1..1 spans half, 42% of the width, on each side of centre. The max keeps
            // the clamp range valid when a chip is wider than the screen.
            val x = (centreX + pos * half - chipW / 2)
                .roundToInt().coerceIn(4, max(4, width - 4 - chipW))
            val alpha = when {
                dist > 500 -> 0x90
                dist > 150 -> 0xC0
                else -> 0xFF
            }

            Hud.rect(x, Y, x + chipW, Y + 11, 0x90100C0CL)
            Hud.rect(x, Y + 10, x + chipW, Y + 11, 0x22d3ee or (alpha shl 24))
            Hud.face(mate.uuid, x + 2, Y + 1, 8)
            Hud.text(text, x + 13, Y + 1, 0xFFFFFF or (alpha shl 24), false)
        }
    }
}
