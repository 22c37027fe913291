/*
 * Draws a centered bar near the bottom of the screen with coins, level, kills and deaths, and
 * floats a signed coin change above the balance. Each render first calls track, which compares the
 * coin value with the one seen on the previous frame. Changes that arrive within 3 s of each other
 * add up into one delta. A missing value is drawn as "--" in gray, the bar is hidden in spectator
 * mode, and leave() resets the tracking.
 */
package dev.decimated.client.feature

import dev.decimated.client.Feature
import dev.decimated.client.gfx.Game
import dev.decimated.client.gfx.Hud
import dev.decimated.client.gfx.World
import dev.decimated.client.net.Link
import kotlin.math.abs
import kotlin.math.min

object Stats : Feature() {
    private const val CHANGE_SHOWN_MS = 3000L
    private var lastCoins: Int? = null
    private var change = 0
    private var changeAt = 0L

    override fun leave() { lastCoins = null; change = 0 }

    /**
     * A null reading keeps the old baseline, and the first non-null reading only sets a baseline
     * without producing a delta.
     */
    private fun track(coins: Int?) {
        val last = lastCoins
        if (coins != null && last != null && coins != last) {
            // accumulate while still visible
            val running = if (change != 0 && System.currentTimeMillis() - changeAt < CHANGE_SHOWN_MS) change else 0
            change = running + coins - last
            changeAt = System.currentTimeMillis()
        }
        coins?.let { lastCoins = it }
    }

    override fun render(width: Int, height: Int, partialTick: Float) {
        if (!Game.inGame() || Game.hudHidden() || Game.gameMode() == "spectator") return
        val me = Link.player
        val coins = me?.coins
        track(coins)
        // (icon, color, value) — value null drawn as a muted dash
        val stats = listOf(
            Triple("⛃", 0xFFFCD34D, coins),
            Triple("Lv", 0xFF7DD3FC, Game.level()),
            Triple("⚔", 0xFFF87171, me?.kills),
            Triple("☠", 0xFFA8A29E, me?.deaths),
        )
        val sep = 10
        val texts = stats.map { (_, _, v) -> v?.let { World.formatNumber(it) } ?: "--" }
        // Each slot is the icon, a 3 px gap, then the value.
        val widths = stats.mapIndexed { i, stat -> Hud.textWidth(stat.first) + 3 + Hud.textWidth(texts[i]) }
        val w = widths.sum() + sep * (stats.size - 1)
        // Adds 6 px of padding on each side of the content.
        val x0 = width / 2 - (w + 12) / 2
        val x1 = x0 + w + 12
        val y0 = height - 22 - 3 - (Hud.lineHeight() + 5)
        val y1 = y0 + Hud.lineHeight() + 5
        Hud.rect(x0, y0, x1, y1, 0x90100C0C)
        Hud.rect(x0, y1 - 1, x1, y1, 0xFFA4161A)
        var x = x0 + 6
        val coinsX = x
        stats.forEachIndexed { i, (icon, color, v) ->
            Hud.text(icon, x, y0 + 3, color)
            Hud.text(texts[i], x + Hud.textWidth(icon) + 3, y0 + 3, if (v == null) 0xFFA8A29E else 0xFFFFFFFF)
            x += widths[i]
            if (i < stats.size - 1) {
                Hud.rect(x + sep / 2, y0 + 3, x + sep / 2 + 1, y1 - 3, 0xFF57534E)
                x += sep
            }
        }
        // Float the coin delta up and away above the balance.
        if (change != 0) {
            val age = System.currentTimeMillis() - changeAt
            // Once the delta expires it is reset to 0, so the next change does not add to it.
            if (age < CHANGE_SHOWN_MS) {
                val text = (if (change > 0) "+" else "-") + World.formatNumber(abs(change))
                // Fully opaque until 2000 ms, then fading linearly, for example 0.5 at 2500 ms,
                // with alpha never below 16.
                val fade = min(1.0, (CHANGE_SHOWN_MS - age) / 1000.0)
                val a = (0xFF * fade).toInt().coerceAtLeast(16)
                val color = a shl 24 or ((if (change > 0) 0xFF4ADE80 else 0xFFF05252).toInt() and 0xFFFFFF)
                // The delta rises 1 px for every 600 ms of age.
                Hud.text(text, coinsX, y0 - 11 - (age / 600).toInt(), color)
            } else change = 0
        }
    }
}
