/*
 * Draws full-screen tints and edge vignettes beneath the HUD for thirst, bleeding and late
 * infection. Each layer is checked on its own, so several can stack. Strength scales with the
 * player's values and pulses with sine waves of the wall-clock seconds.
 */
package dev.decimated.client.feature

import dev.decimated.client.Feature
import dev.decimated.client.Settings
import dev.decimated.client.gfx.Game
import dev.decimated.client.gfx.Hud
import dev.decimated.client.gfx.Look
import dev.decimated.client.net.Link
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Screen-edge condition tints, suppressed when dead and in creative or spectator mode.
 */
object ScreenEffects : Feature() {
    override fun renderUnder(width: Int, height: Int, partialTick: Float) {
        val p = Link.player ?: return
        if (!Settings.values.screenEffects || !Game.inGame() || Game.hudHidden()) return
        if (Game.dead() || Game.gameMode() == "creative" || Game.gameMode() == "spectator") return
        // Seconds as a double set the phase of every pulse below.
        val t = System.currentTimeMillis() / 1000.0

        if (p.thirst <= 20.0) {
            // dry rises from 0 at thirst 20 to 1 at thirst 0; the extra pulse runs only at or
            // below 0.
            val dry = 1.0 - p.thirst / 20.0
            val pulse = if (p.thirst <= 0) 0.5 + 0.5 * sin(t * 3) else 0.0
            // Tint alpha is dry*40 + pulse*25, so thirst 10 with no pulse gives 20.
            Hud.rect(0, 0, width, height, ((dry * 40 + pulse * 25).roundToInt() shl 24) or 0x5A5248)
            Look.vignette(width, height, 0x8A7A5A, (70 + dry * 90 + pulse * 40).roundToInt(), (height * (0.18 + dry * 0.12)).roundToInt())
        }
        if (p.bleeding) {
            val throb = 0.5 + 0.5 * sin(t * 2.2)
            Look.vignette(width, height, 0x8A1014, (60 + throb * 90).roundToInt(), (height * 0.16).roundToInt())
        }
        if (p.infected && p.infectionStage >= 3) {
            // Stage 3 gives severe 0.5, and stage 4 and above give 1.
            val severe = minOf(1.0, (p.infectionStage - 2) / 2.0)
            val swell = 0.5 + 0.5 * sin(t * 0.9)
            Hud.rect(0, 0, width, height, ((18 + severe * 22 + swell * 16).roundToInt() shl 24) or 0x3F6B2A)
            Look.vignette(width, height, 0x1F3D14, (80 + severe * 60 + swell * 40).roundToInt(), (height * (0.20 + swell * 0.06)).roundToInt())
        }
    }
}
