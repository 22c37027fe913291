/*
 * Draws an animated loading scene as one batch of position-color quads. draw sets blending and the
 * shader, starts a QUADS builder, calls the scene helpers in order (backdrop, bands, logo, barbed
 * wire, progress bar), then uploads the batch in a finally block. The helpers share three private
 * fields: the active builder, the pose matrix taken from the GuiGraphics stack, and a global
 * alpha. Every shape goes through rect or gradient into quad, which drops empty rectangles and
 * scales each vertex's alpha by the shared alpha. Animation is driven by the wall clock, so
 * repeated calls move the smears and flash the logo without keeping frame state.
 */
package dev.decimated.client.gfx

import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.BufferBuilder
import com.mojang.blaze3d.vertex.BufferUploader
import com.mojang.blaze3d.vertex.DefaultVertexFormat
import com.mojang.blaze3d.vertex.Tesselator
import com.mojang.blaze3d.vertex.VertexFormat
import kotlin.jvm.JvmStatic
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sin
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.renderer.GameRenderer
import org.joml.Matrix4f

/**
 * Custom loading screen: dark backdrop, pixel logo, barbed wire and a progress
 * bar, drawn as one batch of colored quads into the given [GuiGraphics].
 */
object LoadingLook {

    @JvmStatic
    fun darkEarlyWindow() {
        // Forces the dark loading background on and saves the options,
        // doing nothing when it is already enabled.
        val options = Minecraft.getInstance().options
        if (options.darkMojangStudiosBackground().get()) return
        options.darkMojangStudiosBackground().set(true)
        options.save()
    }

    @JvmStatic
    fun draw(graphics: GuiGraphics, width: Int, height: Int, progress: Float, alpha: Float) {
        // A zero or negative alpha skips all render state changes and never starts a builder;
        // values above 1 are clamped on the next line rather than rejected.
        if (alpha <= 0f) return
        LoadingLook.alpha = alpha.coerceIn(0f, 1f)
        // Captured once per call; quad transforms every vertex by this matrix, so the shapes
        // follow any translation or scale the caller pushed.
        matrix = graphics.pose().last().pose()
        RenderSystem.enableBlend()
        RenderSystem.defaultBlendFunc()
        RenderSystem.disableDepthTest()
        RenderSystem.setShader(GameRenderer::getPositionColorShader)
        val builder = Tesselator.getInstance()
            .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR)
        // Publishing the builder is what lets quad reach it; while buffer is null, quad draws
        // nothing.
        buffer = builder
        try {
            backdrop(width, height)
            bands(width, height)
            // 53 = logo width in pixels (9 glyphs of 5 plus 1 spacing), 7 = glyph height
            val hero = minOf(width * 0.55 / 53, height * 0.14 / 7).toInt().coerceAtLeast(2)
            val blockW = 53 * hero
            val x = width / 2 - blockW / 2
            // Centers the logo's 7-unit height on 40% of the screen; at height 1080 with unit 19
            // this gives y = 432 - 66 = 366.
            val y = (height * 0.4).toInt() - (7 * hero) / 2
            logo(x, y, hero)
            // The wire sits 8 px below the logo and overhangs it by 6 px on each side; the bar is
            // 14 px lower still and shares the logo's left edge and width.
            barbedWire(x - 6, x + blockW + 6, y + 7 * hero + 8)
            progressBar(width / 2 - blockW / 2, y + 7 * hero + 22, blockW, progress)
        } finally {
            // Clearing buffer first turns any later quad call into a no-op instead of a write into
            // a finished builder.
            buffer = null
            // A null build result is skipped rather than uploaded, and depth test and blending are
            // restored even if a helper threw.
            builder.build()?.let { BufferUploader.drawWithShader(it) }
            RenderSystem.enableDepthTest()
            RenderSystem.disableBlend()
        }
    }

    // ─── geometry ───────────────────────────────────────────────────────────

    private var buffer: BufferBuilder? = null
    private var matrix: Matrix4f = Matrix4f()
    private var alpha = 1f

    /**
     * Colors the top edge with c1 and the bottom edge with c2, which is how gradient gets a
     * vertical fade; a reversed or zero-size rectangle is dropped.
     */
    private fun quad(x1: Float, y1: Float, x2: Float, y2: Float, c1: Int, c2: Int) {
        if (x2 <= x1 || y2 <= y1) return
        val buf = buffer ?: return
        buf.addVertex(matrix, x1, y1, 0f).setColor(fade(c1))
        buf.addVertex(matrix, x1, y2, 0f).setColor(fade(c2))
        buf.addVertex(matrix, x2, y2, 0f).setColor(fade(c2))
        buf.addVertex(matrix, x2, y1, 0f).setColor(fade(c1))
    }

    /**
     * Number lets callers mix Int, Double and Long; hex literals such as 0xFF9A9A9A are Long in
     * Kotlin, and toInt keeps their low 32 bits as ARGB.
     */
    private fun rect(x1: Number, y1: Number, x2: Number, y2: Number, color: Number) {
        val c = color.toInt()
        quad(x1.toFloat(), y1.toFloat(), x2.toFloat(), y2.toFloat(), c, c)
    }

    private fun gradient(x1: Number, y1: Number, x2: Number, y2: Number, top: Number, bottom: Number) {
        quad(x1.toFloat(), y1.toFloat(), x2.toFloat(), y2.toFloat(), top.toInt(), bottom.toInt())
    }

    private fun fade(argb: Int): Int {
        // Only the alpha byte is scaled and rounded: 0x80 (128) at alpha 0.5 becomes 64, so 0x40
        // goes in the top byte and RGB is unchanged.
        val a = (((argb ushr 24) * alpha).roundToInt()).coerceIn(0, 255)
        return (a shl 24) or (argb and 0xFFFFFF)
    }

    // ─── the scene ──────────────────────────────────────────────────────────

    private fun backdrop(w: Int, h: Int) {
        // Cycles from 0 to 40 every 16 seconds and moves all three smears left by up to 40 px.
        val scroll = (System.currentTimeMillis() / 400.0) % 40 // slow noise drift
        rect(0, 0, w, h, BACKGROUND)
        gradient(0, 0, w, h, 0xD8080606, 0xE60A0505)
        // noise blood smears
        smear(w * 0.35 - scroll, h * 0.32, w * 0.5, 14.0, 0.12, 112, 3)
        smear(w * 0.5 - scroll, h * 0.62, w * 0.45, 10.0, -0.08, 88, 11)
        smear(w * 0.62 - scroll, h * 0.18, w * 0.35, 8.0, 0.2, 64, 23)
        // bottom floor shadow
        gradient(0, floor(h * 0.6), w, h, 0x00000000, 0x605C0B0E)
    }

    /** A noise-modulated blood streak, drawn as vertical slivers. */
    private fun smear(
        x: Double, y: Double, length: Double, thickness: Double,
        slope: Double, alpha: Int, seed: Int,
    ) {
        var i = 0.0
        while (i < length) {
            val n = (Look.noise(seed + i) - 0.5) * thickness
            val t = thickness * (0.4 + Look.noise(seed + i * 1.7) * 0.6)
            val sx = x + i
            val sy = y + i * slope + n
            val a = floor(alpha * (0.5 + Look.noise(seed + i * 3.1) * 0.5)).toInt()
            // The computed byte becomes the top 8 bits over a fixed red RGB, and fade later scales
            // it again by the global alpha.
            rect(sx, sy, sx + 4, sy + t, (a shl 24) or 0x8A1014)
            // The step is 3 px but each sliver is 4 px wide, so neighbors overlap by 1 px and
            // leave no gaps.
            i += 3.0
        }
    }

    /** Top and bottom bands with jagged torn edges. */
    private fun bands(w: Int, h: Int) {
        val band = 0xF0050404.toInt()
        rect(0, 0, w, 24, band)
        tornEdge(w, 24, 6, true, band, 4)
        val bottom = h - 28
        tornEdge(w, bottom, 6, false, band, 40)
        rect(0, bottom, w, h, band)
    }

    /**
     * Draws 4 px columns whose length comes from noise scaled by depth; a top edge hangs below y
     * and a bottom edge rises above it.
     */
    private fun tornEdge(w: Int, y: Int, depth: Int, top: Boolean, color: Int, seed: Int) {
        var x = 0
        while (x < w) {
            val tear = floor(Look.noise(seed + x * 0.37) * depth).toInt()
            if (top) rect(x, y, x + 4, y + tear, color)
            else rect(x, y - tear, x + 4, y, color)
            x += 4
        }
    }

    private fun logo(x: Int, y: Int, unit: Int) {
        // True for the first 90 ms of every 5 seconds, which switches the ink to the darker red
        // for a brief flicker.
        val pulse = (System.currentTimeMillis() % 5000) < 90
        val shadow = maxOf(1, unit / 3)
        // The shadow pass runs first so the ink lands on top, with the shadow offset down and
        // right by a third of a unit, at least 1 px.
        for (pass in 0..1) {
            // pass 0: drop shadow, pass 1: ink
            val ink = if (pass == 0) 0xFF5C0B0E.toInt() else if (pulse) 0xFFA4161A.toInt() else 0xFFE5484D.toInt()
            val ox = if (pass == 0) shadow else 0
            for ((index, ch) in LOGO.withIndex()) {
                // A letter missing from GLYPHS is skipped but still takes its slot in the spacing.
                val glyph = GLYPHS[ch] ?: continue
                // Each glyph is 5 columns plus 1 column of spacing, hence 6 units per letter
                // index.
                val cx = x + index * 6 * unit
                for ((row, line) in glyph.withIndex()) {
                    for (col in line.indices) {
                        if (line[col] != '1') continue
                        // The seed uses only glyph index, row and column, so the same pixels stay
                        // chipped every frame; the shadow pass still draws them whole.
                        val broken = Look.noise(index * 97.0 + row * 13.0 + col * 7.0) < 0.12
                        val px = cx + col * unit + ox
                        val py = y + row * unit + ox
                        if (broken && pass == 1) {
                            // chipped pixel: the ink pass draws only its lower half
                            rect(px, py + unit / 2, px + unit, py + unit, ink)
                        } else {
                            rect(px, py, px + unit, py + unit, ink)
                        }
                    }
                }
            }
        }
    }

    private fun barbedWire(x1: Int, x2: Int, y: Int) {
        var x = x1
        while (x < x2) {
            // sin times 1.5 rounds to an offset between -1 and 2 px, because roundToInt rounds
            // halves upward.
            val wave = (sin(x * 0.45) * 1.5).roundToInt()
            rect(x, y + wave, x + 2, y + wave + 1, 0xFF9A9A9A)
            // x moves from x1 in steps of 2, so this is true every 22 px, where two 1-px-wide,
            // 5-px-tall barbs flank the wire.
            if ((x - x1) % 22 == 0) {
                rect(x - 1, y - 2, x, y + 3, 0xFFC0C0C0)
                rect(x + 2, y - 2, x + 3, y + 3, 0xFFC0C0C0)
            }
            x += 2
        }
    }

    private fun progressBar(x: Int, y: Int, w: Int, progress: Float) {
        // The border extends 1 px past the 3 px track on every side.
        rect(x - 1, y - 1, x + w + 1, y + 4, 0xFF050404)
        rect(x, y, x + w, y + 3, 0xFF1A1414)
        // Example: w = 477 at progress 0.5 gives 238.5, which rounds to a fill of 239.
        val fill = (w * progress.coerceIn(0f, 1f)).roundToInt()
        rect(x, y, x + fill, y + 3, 0xFFA4161A)
        rect(x, y, x + fill, y + 1, 0xFFE5484D) // glint
        // guts pixel at the front edge
        if (fill in 1..w - 1) {
            // Drawn only while the bar is partly filled, and the 6 px extension is capped at w so
            // it stays inside the track.
            rect(x + fill, y, x + minOf(w, fill + 6), y + 3, 0x80E5484D)
        }
    }

    // ─── 5x7 pixel alphabet ─────────────────────────────────────────────────

    private const val BACKGROUND = 0xFF0B0909.toInt()
    private const val LOGO = "DECIMATED"
    /**
     * Each glyph is 7 strings of 5 characters and logo draws only the '1' cells, so this shape
     * must match the 53 and 7 used in draw.
     */
    private val GLYPHS = mapOf(
        'D' to listOf("11110", "10001", "10001", "10001", "10001", "10001", "11110"),
        'E' to listOf("11111", "10000", "10000", "11110", "10000", "10000", "11111"),
        'C' to listOf("01111", "10000", "10000", "10000", "10000", "10000", "01111"),
        'I' to listOf("11111", "00100", "00100", "00100", "00100", "00100", "11111"),
        'M' to listOf("10001", "11011", "10101", "10101", "10001", "10001", "10001"),
        'A' to listOf("01110", "10001", "10001", "11111", "10001", "10001", "10001"),
        'T' to listOf("11111", "00100", "00100", "00100", "00100", "00100", "00100"),
    )
}
