package dev.decimated.client.feature

import dev.decimated.client.Feature
import dev.decimated.client.gfx.Game
import dev.decimated.client.gfx.Hud
import dev.decimated.client.net.Link
import kotlin.math.max

// The server link's health, drawn in the top-right corner while in game:
// a warning while the connection is lost, then a short notice once it's back.
object LinkStatus : Feature() {

    // How long the reconnected notice stays on screen.
    private const val SHOW_RECONNECTED_MS = 3_000L

    private var wasOnline = false    // the link has been good at least once this session
    private var lostAt = 0L          // when the current outage began (0 = not in one)
    private var backAt = 0L          // when it healed (0 = nothing to confirm)

    override fun leave() {
        // Starting each session clean keeps an outage or notice from a previous game off the new
        // screen.
        wasOnline = false; lostAt = 0L; backAt = 0L
    }

    override fun render(width: Int, height: Int, partialTick: Float) {
        if (!Game.inGame() || Game.hudHidden()) return
        val now = System.currentTimeMillis()
        val online = Link.state == Link.State.ONLINE
        // An outage starts only after the link has been ONLINE once. Connecting states before that
        // draw nothing.
        when {
            // Coming back from an outage starts the "Reconnected" notice timer.
            online && lostAt != 0L -> { lostAt = 0L; backAt = now; wasOnline = true }
            online -> wasOnline = true
            // Any other state after a good connection starts an outage.
            wasOnline && lostAt == 0L -> { lostAt = now; backAt = 0L }
        }

        if (lostAt != 0L) {
            val title = "\u26a0 Lost connection to the server"  // ⚠
            val detail = if (Link.state == Link.State.VERIFYING) "Verifying your account..."
                else "Reconnecting... ${(now - lostAt) / 1000}s"
            // The 14 px holds the 6 px left text inset and the 2 px accent bar on the right edge.
            val w = maxOf(Hud.textWidth(title), Hud.textWidth(detail)) + 14
            val x = width - 4 - w
            Hud.rect(x, 4, x + w, 29, 0xE0100C0CL)
            // Pulse the accent: on for ~700ms out of every 1.4s.
            val accent = if (now % 1400 < 700) 0xFFE5484DL else 0xFF7A1015L
            Hud.rect(x + w - 2, 4, x + w, 29, accent)
            Hud.text(title, x + 6, 8, 0xFFF05252L)
            Hud.text(detail, x + 6, 18, 0xFFA8A29EL, false)
        } else if (backAt != 0L) {
            val age = now - backAt
            // After 3s the notice clears backAt, so it is not drawn again until the next outage
            // heals.
            if (age > SHOW_RECONNECTED_MS) { backAt = 0L; return }
            // Full opacity until the last 800 ms, then a linear fade. At age 2_600 it is 400 / 800
            // = 0.5.
            val fade = minOf(1.0, (SHOW_RECONNECTED_MS - age) / 800.0)
            val text = "\u2713 Reconnected"  // ✓
            val w = Hud.textWidth(text) + 14
            val x = width - 4 - w
            // At fade 0.5 the background alpha is 0xE0 * 0.5 = 112, giving 0x70000000 or'd with
            // the RGB.
            Hud.rect(x, 4, x + w, 18, renderAlpha(fade, 0xE0) or 0x100C0C)
            Hud.rect(x + w - 2, 4, x + w, 18, renderAlpha(fade, 0xFF) or 0x4ADE80)
            Hud.text(text, x + 6, 7, renderAlpha(fade, 0xFF) or 0x4ADE80)
        }
    }

    // A 0..255 alpha scaled by fade, floored at 8, shifted into the alpha byte.
    private fun renderAlpha(fade: Double, a: Int): Int =
        max(8, (a * fade).toInt()) shl 24
}
