/*
 * Replaces terrain fog distances and blends in a custom fog color while active. set and color
 * choose the targets, and clear switches the override off. onRenderFog advances the shared easing
 * state on terrain-fog events and applies it. onFogColor mixes the eased color into the vanilla
 * color by the eased blend weight. Vanilla fog still wins inside fluids or other fog types, and
 * while the camera entity has blindness or darkness.
 */
package dev.decimated.client.gfx

import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.FogRenderer
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.level.material.FogType
import net.neoforged.neoforge.client.event.ViewportEvent

/** Overrides the terrain fog range and color, easing toward the targets instead of jumping. */
object Fog {
    private const val EASE_SECONDS = 2.5

    var active = false
        private set

    private var targetStart = 0.0
    private var targetEnd = 0.0
    private var targetR = 0.0
    private var targetG = 0.0
    private var targetB = 0.0
    private var targetBlend = 0.0

    /**
     * A negative end means nothing has been eased yet; ease then seeds the range from the far
     * plane.
     */
    private var start = -1.0
    private var end = -1.0
    private var r = 0.0
    private var g = 0.0
    private var b = 0.0
    private var blend = 0.0

    /**
     * Zero means ease has not run yet, so the first step uses one full second.
     */
    private var lastNanos = 0L

    /** Sets the target fog range; the end is kept at least 1 block. */
    fun set(start: Double, end: Double) {
        targetStart = start
        targetEnd = max(1.0, end)
        active = true
    }

    fun color(red: Double, green: Double, blue: Double, blend: Double) {
        targetR = red.coerceIn(0.0, 1.0)
        targetG = green.coerceIn(0.0, 1.0)
        targetB = blue.coerceIn(0.0, 1.0)
        targetBlend = blend.coerceIn(0.0, 1.0)
    }

    fun clear() {
        active = false
        start = -1.0
        end = -1.0
        blend = 0.0
        targetBlend = 0.0
    }

    /** The client's effective render distance in blocks. */
    fun renderDistance(): Double = Minecraft.getInstance().options.effectiveRenderDistance * 16.0

    private fun vanillaWins(type: FogType, camera: Entity): Boolean =
        type != FogType.NONE ||
            (camera is LivingEntity && (camera.hasEffect(MobEffects.BLINDNESS) || camera.hasEffect(MobEffects.DARKNESS)))

    private fun ease(far: Double) {
        val now = System.nanoTime()
        // Gaps are capped at one second, so a long pause moves the values by at most one second's
        // worth.
        val seconds = if (lastNanos == 0L) 1.0 else ((now - lastNanos) / 1e9).coerceAtMost(1.0)
        lastNanos = now
        // Exponential smoothing. With 0.1 s elapsed, k = 1 - exp(-0.04) ≈ 0.039, closing about
        // 3.9% of the gap. With one second elapsed, k ≈ 0.33.
        val k = 1.0 - exp(-seconds / EASE_SECONDS)
        // Targets stay under the far plane, and start stays one block below end. Example: far 192
        // with targets 50..300 gives wantEnd 192 and wantStart 50.
        val wantEnd = min(targetEnd, far)
        val wantStart = min(targetStart, wantEnd - 1.0)
        if (end < 0.0) {
            end = far
            start = far * 0.9
        }
        start += (wantStart - start) * k
        end += (wantEnd - end) * k
        r += (targetR - r) * k
        g += (targetG - g) * k
        b += (targetB - b) * k
        blend += (targetBlend - blend) * k
    }

    fun onRenderFog(event: ViewportEvent.RenderFog) {
        if (!active || vanillaWins(event.type, event.camera.entity)) return
        val far = event.farPlaneDistance.toDouble()
        // Only terrain fog steps the easing, so other fog modes reuse the last eased values.
        if (event.mode == FogRenderer.FogMode.FOG_TERRAIN) ease(far)
        // Before the first terrain-fog step there is nothing to apply, so vanilla fog stays.
        if (end < 0.0) return
        event.setNearPlaneDistance(start.toFloat())
        // Clamped again because the eased end can trail above a far plane that has just shrunk.
        event.setFarPlaneDistance(min(end, far).toFloat())
        event.isCanceled = true
    }

    fun onFogColor(event: ViewportEvent.ComputeFogColor) {
        // A blend at or under 0.001 counts as off, which also covers the reset done by clear.
        if (!active || blend <= 0.001) return
        if (vanillaWins(event.camera.fluidInCamera, event.camera.entity)) return
        // Linear mix. Example: event red 0.8, target 0.2 and blend 0.5 give 0.5.
        event.setRed((event.red + (r - event.red) * blend).toFloat())
        event.setGreen((event.green + (g - event.green) * blend).toFloat())
        event.setBlue((event.blue + (b - event.blue) * blend).toFloat())
    }
}
