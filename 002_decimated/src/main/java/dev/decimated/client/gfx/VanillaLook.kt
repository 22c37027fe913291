package dev.decimated.client.gfx

import kotlin.jvm.JvmStatic

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen

/**
 * Option-style widgets drawn for the vanilla options and pack screens. Stateless: every call
 * draws straight into the given [GuiGraphics].
 */
object VanillaLook {
    /**
     * Frame color shared by button outlines, slider outlines and separators.
     */
    private const val EDGE = 0xFF2A2626
    private const val INACTIVE = 0x80080606

    /** True when the current screen is a vanilla options or pack screen. */
    @JvmStatic
    fun styled(): Boolean =
        Minecraft.getInstance().screen?.javaClass?.name?.let { name ->
            name.startsWith("net.minecraft.client.gui.screens.options.") ||
                name.startsWith("net.minecraft.client.gui.screens.packs.")
        } ?: false

    /**
     * An option button: dark fill with a thin frame and an accent sliver on hover. An active
     * [primary] button is drawn as a regular [Look] button instead.
     */
    @JvmStatic
    fun button(g: GuiGraphics, x: Int, y: Int, w: Int, h: Int, active: Boolean, hover: Boolean, primary: Boolean) {
        Hud.drawing(g) {
            // An inactive primary button falls through to the plain option style, so disabled
            // buttons all look alike.
            if (primary && active) {
                Look.drawButton(Look.Button("", "", x, y, w, h, true), hover)
            } else {
                Hud.rect(x, y, x + w, y + h, if (!active) INACTIVE else if (hover) 0xE01A0B0C else 0xC0080606)
                Hud.outline(x, y, w, h, EDGE)
                // A 2 px accent strip on the left edge, shown only when the button is both active
                // and hovered.
                if (active && hover) Hud.rect(x, y, x + 2, y + h, 0xFFE5484D)
            }
        }
    }

    /** Button label color for the given state, with [alpha] applied to the alpha channel. */
    @JvmStatic
    fun textColor(active: Boolean, hover: Boolean, primary: Boolean, alpha: Float): Int {
        val color = when {
            !active -> 0xFF8F8A86.toInt()
            hover || primary -> 0xFFFFFFFF.toInt()
            else -> 0xFFD6D3D1.toInt()
        }
        // Clamped alpha replaces the color's own alpha byte; alpha 0.5 gives 127, so the result is
        // 0x7F in the top byte.
        return ((alpha.coerceIn(0f, 1f) * 255).toInt() shl 24) or (color and 0x00FFFFFF)
    }

    /** A slider: the button track, a fill up to the handle, and the handle itself. */
    @JvmStatic
    fun slider(g: GuiGraphics, x: Int, y: Int, w: Int, h: Int, value: Double, active: Boolean, hover: Boolean) {
        Hud.drawing(g) {
            Hud.rect(x, y, x + w, y + h, if (!active) INACTIVE else if (hover) 0xE01A0B0C else 0xC0080606)
            // The handle offset runs from 0 to w - 8. With the 2 px inset and the 4 px handle, it
            // stays 2 px inside each end; w = 108 at value 0.5 gives 50.
            val handle = (value.coerceIn(0.0, 1.0) * (w - 8)).toInt()
            val handleX = x + handle + 2
            // The fill is inset 1 px inside the frame and ends at the handle's left edge.
            if (active) Hud.rect(x + 1, y + 1, handleX, y + h - 1, if (hover) 0x905C0B0E else 0x703A0A0CL)
            // The outline comes after the fill and before the handle, so it covers the fill and
            // the handle covers it.
            Hud.outline(x, y, w, h, EDGE)
            Hud.rect(handleX, y, handleX + 4, y + h, if (!active) 0xFF57534E else if (hover) 0xFFE5484D else 0xFFA4161A)
        }
    }

    /** Screen backdrop: a dark vertical gradient. */
    @JvmStatic
    fun background(g: GuiGraphics, x: Int, y: Int, w: Int, h: Int) {
        Hud.drawing(g) {
            Hud.gradient(x, y, x + w, y + h, 0xB0070505, 0xD80A0505)
        }
    }

    /** Flat translucent black fill behind lists. */
    @JvmStatic
    fun listBackground(g: GuiGraphics, x: Int, y: Int, w: Int, h: Int) {
        Hud.drawing(g) { Hud.rect(x, y, x + w, y + h, 0x50000000) }
    }

    /** Separator lines under the header and above the footer, with an accent centered on the top one. */
    @JvmStatic
    fun separators(g: GuiGraphics, x: Int, top: Int, bottom: Int, w: Int) {
        Hud.drawing(g) {
            Hud.rect(x, top - 1, x + w, top, EDGE)
            Hud.rect(x, bottom, x + w, bottom + 1, EDGE)
            // A 40 px accent centered on the top separator, drawn over it.
            Hud.rect(x + w / 2 - 20, top - 1, x + w / 2 + 20, top, 0xFFE5484D)
        }
    }
}
