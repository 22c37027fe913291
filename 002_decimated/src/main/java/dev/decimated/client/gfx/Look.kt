/*
 * Draws the client's visual style through Hud's rect, gradient and text calls: a palette, scaled
 * text, noise-driven strokes, animated backdrops, buttons with hit testing, vignettes and framed
 * cards. Colors are ARGB values with alpha in the top byte. noise returns the same value for the
 * same seed, so torn edges, smears and ragged button sides keep their shape from frame to frame.
 * backdrop and logo read the clock for drift and flicker. Button stores its bounds, and hit
 * returns the first button in list order that contains the point.
 */
package dev.decimated.client.gfx

import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sin

object Look {
    const val RED = 0xffe5484d
    const val RED_DEEP = 0xffa4161a
    const val RED_DARK = 0xff5c0b0e
    const val TEXT = 0xffffffff
    const val SOFT = 0xffd6d3d1
    const val MUTED = 0xff8f8a86
    const val FAINT = 0xff57534e
    const val GREEN = 0xff4ade80

    const val BAND = 0xf0050404
    const val BUTTON = 0xc0080606
    const val BUTTON_HOVER = 0xe01a0b0c

    @JvmOverloads
    fun bigText(text: String, x: Number, y: Number, color: Number, scale: Number, shadow: Boolean = true) {
        // Push comes before translate and scale so the text draws at 0,0 in scaled space, and pop
        // in finally restores the transform even if drawing throws.
        Hud.push()
        try {
            Hud.translate(x, y)
            Hud.scale(scale)
            Hud.text(text, 0, 0, color, shadow)
        } finally {
            Hud.pop()
        }
    }

    // Deterministic pseudo-random value in [0, 1) for the given seed
    fun noise(seed: Double): Double {
        // Only the fractional part of this large scaled sine is kept.
        val s = sin(seed * 12.9898) * 43758.5453
        return s - floor(s)
    }

    fun tornEdge(width: Int, y: Int, depth: Int, down: Boolean, color: Number, seed: Int) {
        var x = 0
        while (x < width) {
            // Each 4-px column gets a height from 0 to depth-1, for example depth 6 and noise .5
            // give 3; down grows the column below y, otherwise above it.
            val h = floor(noise(seed + x * .37) * depth).toInt()
            if (down) Hud.rect(x, y, x + 4, y + h, color) else Hud.rect(x, y - h, x + 4, y, color)
            x += 4
        }
    }

    fun smear(x: Double, y: Double, length: Double, thickness: Double, slope: Double, alpha: Int, seed: Int) {
        var i = 0.0
        while (i < length) {
            // A 4-wide block is drawn every 3 px, so blocks overlap by 1; wobble stays within
            // ±thickness/2 and the height within 40–100% of thickness.
            val wobble = (noise(seed + i) - .5) * thickness
            val h = thickness * (.4 + noise(seed + i * 1.7) * .6)
            val yy = y + i * slope + wobble
            // The block's alpha is 50–100% of alpha, for example 112 with noise .5 gives 84, and
            // it is ORed onto a fixed dark red.
            val a = floor(alpha * (.5 + noise(seed + i * 3.1) * .5)).toInt()
            Hud.rect(x + i, yy, x + i + 4, yy + h, (a shl 24) or 0x8a1014)
            i += 3.0
        }
    }

    fun barbedWire(x1: Int, x2: Int, y: Int) {
        var x = x1
        while (x < x2) {
            // The value sin*1.5 lies in [-1.5, 1.5], so after rounding the wire shifts by -2 to 2
            // px.
            val osc = Math.rint(sin(x * .45) * 1.5).toInt()
            Hud.rect(x, y + osc, x + 2, y + osc + 1, 0xff9a9a9a)
            // x moves by 2, so a barb of two short posts falls on every 11th step, 22 px apart
            // from x1.
            if ((x - x1) % 22 == 0) {
                Hud.rect(x - 1, y - 2, x, y + 3, 0xffc0c0c0)
                Hud.rect(x + 2, y - 2, x + 3, y + 3, 0xffc0c0c0)
            }
            x += 2
        }
    }

    fun lobbyShade(width: Int, height: Int) {
        val steps = 14
        val reach = width * .5
        for (i in 0 until steps) {
            // Fourteen strips over the left half fade from alpha 176 at i=0 to 13 at i=13.
            val a = Math.rint(176 * (1 - i.toDouble() / steps)).toInt()
            Hud.rect(
                Math.rint(reach * i / steps), 0,
                Math.rint(reach * (i + 1) / steps), height, a shl 24
            )
        }

        Hud.gradient(0, floor(height * .75), width, height, 0, 0x80000000)
    }

    fun backdrop(width: Int, height: Int, opaque: Boolean) {
        // The drift moves 1 px per 400 ms and wraps every 40 px, which is every 16 s, and it
        // shifts each smear left.
        val drift = (System.currentTimeMillis() / 400.0) % 40
        if (opaque) Hud.rect(0, 0, width, height, 0xff0b0909)

        Hud.gradient(0, 0, width, height, 0xd8080606, 0xe60a0505)
        smear(width * .35 - drift, height * .32, width * .5, 14.0, .12, 112, 3)
        smear(width * .50 - drift, height * .62, width * .45, 10.0, -.08, 88, 11)
        smear(width * .62 - drift, height * .18, width * .35, 8.0, .20, 64, 23)

        Hud.gradient(0, floor(height * .60), width, height, 0, 0x605c0b0e)
    }

    fun logo(x: Int, y: Int, scale: Double): Int {
        val text = "DECIMATED"
        // The flicker is true for 90 ms in each 5000 ms.
        val flicker = System.currentTimeMillis() % 5000 < 90
        bigText(text, x + 1, y + 1, RED_DARK, scale)
        bigText(text, x, y, if (flicker) RED_DEEP else RED, scale)

        val width = (Hud.textWidth(text) * scale).toInt()
        // The wire spans the scaled text width plus 4 px on each side.
        barbedWire(x - 4, x + width + 4, (y + 4 * scale).toInt())

        return width
    }

    data class Button(
        val id: String,
        val label: String,
        val x: Int,
        val y: Int,
        val w: Int,
        val h: Int,
        val primary: Boolean = false,
        val arrow: Boolean = false
    ) {
        /**
         * Bounds are half-open, so a point on a shared edge hits only one of two adjacent buttons.
         */
        fun contains(mx: Double, my: Double) = mx >= x && mx < x + w && my >= y && my < y + h
        fun contains(mx: Int, my: Int) = contains(mx.toDouble(), my.toDouble())
    }

    fun hit(buttons: List<Button>, x: Double, y: Double): Button? = buttons.firstOrNull { it.contains(x, y) }

    fun drawButton(button: Button, hover: Boolean) {
        val x = button.x
        val y = button.y
        val w = button.w
        val h = button.h
        // Buttons 18 or more px tall use 1.5 scale, and textH takes 8 as the unscaled text height.
        val scale = if (h >= 18) 1.5 else 1.0
        val textH = 8 * scale

        if (button.primary) {
            val fill = if (hover) RED else 0xffd8393f
            Hud.rect(x + 3, y, x + w - 3, y + h, fill)
            // Ragged left and right edges
            var i = 0
            while (i < h) {
                // Fixed seeds i+7 and i+31 give every primary button the same ragged 2-px rows,
                // inset 0–3 px.
                val l = floor(noise(i + 7.0) * 4).toInt()
                val r = floor(noise(i + 31.0) * 4).toInt()
                Hud.rect(x + l, y + i, x + 3, y + i + 2, fill)
                Hud.rect(x + w - 3, y + i, x + w - r, y + i + 2, fill)
                i += 2
            }

            Hud.rect(x + 3, y + h - 2, x + w - 3, y + h, 0x40000000)
        } else {
            Hud.rect(x, y, x + w, y + h, if (hover) BUTTON_HOVER else BUTTON)
            if (hover) Hud.rect(x, y, x + 2, y + h, RED)
        }

        val label = if (button.arrow) "${button.label}  »" else button.label
        val textW = Hud.textWidth(label) * scale
        val color = if (button.primary || hover) TEXT else SOFT
        // The +1 nudges the centered label down, and floor keeps it on whole pixels.
        bigText(
            label,
            floor(x + w / 2.0 - textW / 2),
            floor(y + h / 2.0 - textH / 2 + 1),
            color, scale
        )
    }

    @JvmOverloads
    fun flatButton(x: Int, y: Int, w: Int, h: Int, label: String, hover: Boolean, color: Number = SOFT) {
        Hud.rect(x, y, x + w, y + h, if (hover) BUTTON_HOVER else BUTTON)
        if (hover) Hud.rect(x, y, x + 2, y + h, RED)
        // Integer division centers the label, rounding down.
        Hud.text(label, x + w / 2 - Hud.textWidth(label) / 2, y + (h - 8) / 2, if (hover) TEXT else color, false)
    }

    fun vignette(width: Int, height: Int, color: Int, alpha: Int, depth: Int) {
        if (alpha <= 0) return
        val rgb = color and 0xffffff
        // Alpha is capped at 255, and the top and bottom gradients fade from edge to transparent
        // rgb.
        val edge = (min(255, alpha) shl 24) or rgb
        Hud.gradient(0, 0, width, depth, edge, rgb)
        Hud.gradient(0, height - depth, width, height, rgb, edge)

        val steps = 8
        for (i in 0 until steps) {
            // The side strips use half alpha falling over 8 steps, so alpha 200 gives 100 at i=0
            // and 50 at i=4; the strips are mirrored at both sides.
            val a = Math.rint(alpha * (1 - i.toDouble() / steps) * .5).toInt()
            if (a <= 0) continue
            val c = (a shl 24) or rgb
            val x0 = Math.rint((depth * i).toDouble() / steps).toInt()
            val x1 = Math.rint((depth * (i + 1)).toDouble() / steps).toInt()
            Hud.rect(x0, 0, x1, height, c)
            Hud.rect(width - x1, 0, width - x0, height, c)
        }
    }

    fun card(x: Int, y: Int, w: Int, h: Int) {
        Hud.gradient(x, y, x + w, y + h, 0xe02c2827, 0xe01b1818)
        Hud.outline(x, y, w, h, 0xff050404)
        Hud.rect(x + 1, y + 1, x + w - 1, y + 2, 0xff4d4745)
        // Red brackets 7 px long mark the top-left and bottom-right corners.
        Hud.rect(x + 3, y + 3, x + 10, y + 4, RED)
        Hud.rect(x + 3, y + 3, x + 4, y + 10, RED)
        Hud.rect(x + w - 10, y + h - 4, x + w - 3, y + h - 3, RED)
        Hud.rect(x + w - 4, y + h - 10, x + w - 3, y + h - 3, RED)
    }
}
