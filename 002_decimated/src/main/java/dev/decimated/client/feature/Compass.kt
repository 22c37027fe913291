/*
 * Builds a top-centre HUD strip as a list of text and colour segments: day, clock and phase of the
 * day, facing, the nearest airdrop in the player's world and the ping when it is above zero.
 * render gathers the segments, sums their measured widths to centre a dark backing rect, draws a
 * one-pixel bar of the phase progress under it, then draws each segment left to right. airdrop
 * picks its target by squared distance and turns the bearing relative to the yaw into one of eight
 * arrows.
 */
package dev.decimated.client.feature

import dev.decimated.client.Feature
import dev.decimated.client.gfx.Game
import dev.decimated.client.gfx.Hud
import dev.decimated.client.gfx.World
import dev.decimated.client.net.Link
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Top-centre strip: the day, the clock and the phase of the day, the facing,
 * the nearest airdrop in this world and the ping.
 */
object Compass : Feature() {
    // Clockwise from straight ahead, in 45 degree steps.
    private val ARROWS = listOf("↑", "↗", "→", "↘", "↓", "↙", "←", "↖")

    private const val TEXT = 0xFFFFFFFFL
    private const val MUTED = 0xFFA8A29EL
    private const val SUN = 0xFFFCD34DL
    private const val MOON = 0xFFF05252L
    private const val SEPARATOR = 0xFF57534EL

    /** Nearest airdrop in our world, as a label and a direction arrow. */
    private fun airdrop(): Pair<String, String>? {
        val me = Link.player ?: return null
        // Squared distance is enough to rank the drops, so no square root is taken here.
        val nearest = me.airdrops()
            .filter { it.world == me.world }
            .minByOrNull { (it.x - Game.x()) * (it.x - Game.x()) + (it.z - Game.z()) * (it.z - Game.z()) }
            ?: return null

        // The 0.5 offset measures to the centre of the drop's block.
        val dx = nearest.x + 0.5 - Game.x()
        val dz = nearest.z + 0.5 - Game.z()
        val dist = hypot(dx, dz)
        val bearing = Math.toDegrees(atan2(-dx, dz))
        // Wraps the relative angle into 0 to 360, e.g. bearing -30 and yaw 10 give -40, then 320.
        val rel = (((bearing - Game.yaw()) % 360) + 360) % 360
        // Rounds to the nearest 45 degree step; 350 gives 7.78, rounds to 8, and the modulo maps
        // it back to 0, the straight-ahead arrow.
        val arrow = ARROWS[Math.round(rel / 45).toInt() % 8]

        val whereText = if (dist >= 1000) "%.1fkm".format(Locale.ROOT, dist / 1000) else "${dist.roundToInt()}m"
        return "Airdrop $whereText" to arrow
    }

    override fun render(width: Int, height: Int, partialTick: Float) {
        if (!Game.inGame() || Game.hudHidden()) return

        val time = Game.dayTime()
        val phase = World.phase(time)
        val accent = if (phase.night) MOON else SUN

        val parts = mutableListOf<Pair<String, Long>>()
        parts += (if (phase.night) "☾ " else "☀ ") to accent
        parts += "Day ${Game.day().toInt()} · ${World.clock(time)}" to TEXT
        parts += " · " to SEPARATOR
        parts += phase.label to accent

        parts += "  •  " to SEPARATOR
        parts += "Facing " to MUTED
        parts += World.facing(Game.yaw()) to 0xFFFDE047L

        airdrop()?.let { (text, arrow) ->
            parts += "  •  " to SEPARATOR
            parts += "▣ " to 0xFFF97316L
            parts += text to TEXT
            parts += " $arrow" to 0xFFF97316L
        }

        // Ping, coloured by how high it is; skipped when zero.
        val ping = Game.ping()
        if (ping > 0) {
            parts += "  •  " to SEPARATOR
            val pingColour = when {
                ping < 80 -> 0xFF4ADE80L
                ping < 180 -> 0xFFFCD34DL
                else -> 0xFFF05252L
            }
            parts += "${ping}ms" to pingColour
        }

        val total = parts.sumOf { Hud.textWidth(it.first) }
        // x starts at the left edge of the first segment so the whole strip is centred on the
        // screen.
        var x = width / 2 - total / 2
        val top = 4
        val left = x - 6
        val right = x + total + 6
        val bottom = top + Hud.lineHeight() + 4

        Hud.rect(left, top - 3, right, bottom, 0x90100C0CL)
        // The bar spans the full padded width and is filled by phase.progress.
        Hud.bar(left, bottom, right - left, 1, phase.progress, accent, 0x60000000)

        for ((text, colour) in parts) {
            Hud.text(text, x, top, colour)
            // Each segment starts where the previous one's measured width ends.
            x += Hud.textWidth(text)
        }
    }
}
