package dev.decimated.client.screen

import dev.decimated.client.Client
import dev.decimated.client.Startup
import dev.decimated.client.gfx.Hud
import dev.decimated.client.gfx.LobbyBackground
import kotlin.math.max
import kotlin.math.min

/**
 * Shown while the game is still loading or the startup check is still running. Draws the title,
 * a status line and an indeterminate progress bar.
 */
class UpdatingScreen : DecimatedScreen("updating") {

    /**
     * The screen cannot be dismissed while loading or startup is running.
     */
    override fun shouldCloseOnEsc() = false

    override fun draw(width: Int, height: Int, mouseX: Int, mouseY: Int, partialTick: Float) {
        val g = Hud.graphics ?: return
        if (LobbyBackground.draw(g, width, height)) {
            Hud.rect(0, 0, width, height, 0xC0080606)
        } else {
            Hud.gradient(0, 0, width, height, 0xFF0B0909, 0xFF140A0A)
        }

        val t = System.currentTimeMillis()
        val text = "DECIMATED"
        val s = if (width < 400) 3f else 4f
        // True for one 90 ms step out of every 37, giving a brief flicker about every 3.3 seconds.
        val dimmed = (t / 90 % 37) == 0L
        Hud.textScaled(text, width / 2f - Hud.textWidth(text) * s / 2f, height / 2f - 40,
            if (dimmed) 0xFF7A1015 else 0xFFE5484D, s)

        // Zero to three dots, cycling every 400 ms.
        val dots = ".".repeat(((t / 400) % 4).toInt())
        // A non-null overlay means the game is still loading.
        val line = if (Client.mc.overlay != null) "Loading$dots" else "Fetching updates$dots"
        Hud.textCentered(line, width / 2, height / 2 + 4, 0xFFD6D3D1, false)

        // Indeterminate bar: a 40px segment sweeps across the track every 1.4 seconds.
        val bw = min(260, width - 40)
        val bx = width / 2 - bw / 2
        val by = height / 2 + 18
        Hud.rect(bx, by, bx + bw, by + 3, 0xFF1C1917)
        val sweep = (t % 1400) / 1400.0
        // pos runs from -40 to bw, so the segment slides in from the left edge and out at the
        // right; the clamp below trims it to the track.
        val pos = (sweep * (bw + 40)).toInt() - 40
        Hud.rect(max(bx, bx + pos), by, min(bx + bw, bx + pos + 40), by + 3, 0xFFE5484D)

        Hud.textCentered(
            "Decimated keeps itself up to date. This only takes a moment.",
            width / 2, height - 20, 0xFF57534E, false)
    }

    companion object {
        /** True once startup is done and no loading overlay is showing. */
        fun ready(): Boolean = Startup.done && Client.mc.overlay == null
    }
}
