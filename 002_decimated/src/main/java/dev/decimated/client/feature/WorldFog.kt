package dev.decimated.client.feature

import dev.decimated.client.Feature
import dev.decimated.client.gfx.Fog
import dev.decimated.client.gfx.Game
import dev.decimated.client.gfx.World
import kotlin.math.max
import kotlin.math.min

/**
 * Apocalyptic atmosphere: fog tied to the world clock, closer and greyer in rain and thunder and
 * in swamps. Applied only in the overworld, refreshed every 10 ticks; elsewhere the fog is cleared.
 */
object WorldFog : Feature() {
    private var ticks = 0

    private class Setting(var start: Double, var end: Double, var r: Double, var g: Double,
                          var b: Double, var blend: Double)

    /** Fog for the hour of day, capped by the render distance. */
    private fun timeOfDay(dayTime: Double, far: Double): Setting = when {
        /**
         * Dawn spans the wrap of the day cycle and is tested before isNight, so those hours are
         * dawn whatever isNight returns.
         */
        dayTime >= 22500.0 || dayTime < 1500.0 -> // dawn: thickest, greyest fog
            Setting(8.0, 72.0, 0.62, 0.64, 0.68, 0.4)
        World.isNight(dayTime) ->                 // dusk/night: dark and close
            Setting(16.0, 80.0, 0.03, 0.035, 0.05, 0.6)
        dayTime >= 11500.0 ->                     // sunset: warm, hazed far distances
            Setting(32.0, 128.0, 0.35, 0.15, 0.12, 0.25)
        else -> {                                 // day: clear, fading only at the horizon
            // Render distance 192 gives fog from 96 to 192; anything beyond 256 caps at 128 to
            // 256.
            val end = min(far, 256.0)
            Setting(end * 0.5, end, 0.6, 0.62, 0.65, 0.1)
        }
    }

    private fun apply() {
        if (!Game.inGame() || Game.dimension() != "minecraft:overworld") {
            if (Fog.active) Fog.clear()
            return
        }
        val look = timeOfDay(Game.dayTime(), Fog.renderDistance().toDouble())
        // Thunder takes precedence over rain and replaces the colour rather than scaling it.
        if (Game.thundering()) {
            look.end = min(look.end, 56.0); look.start = min(look.start, 8.0)
            look.r = 0.12; look.g = 0.13; look.b = 0.15; look.blend = max(look.blend, 0.5)
        } else if (Game.raining()) {
            // End is updated first so start uses the new end: a day end of 256 becomes 192, start
            // 38.4.
            look.end = max(64.0, look.end * 0.75); look.start = min(look.start, look.end * 0.2)
            look.r = look.r * 0.6 + 0.12; look.g = look.g * 0.6 + 0.12; look.b = look.b * 0.6 + 0.12
            look.blend = max(look.blend, 0.35)
        }
        // Swamp runs after weather, so its caps and colour win.
        if ("swamp" in Game.biome()) {
            look.end = min(look.end, 64.0); look.start = min(look.start, 8.0)
            look.r = 0.2; look.g = 0.25; look.b = 0.15; look.blend = max(look.blend, 0.3)
        }
        Fog.set(look.start, look.end)
        Fog.color(look.r, look.g, look.b, look.blend)
    }

    override fun tick() {
        if (++ticks % 10 != 0) return
        apply()
    }

    override fun join() = apply()

    override fun leave() = Fog.clear()
}
