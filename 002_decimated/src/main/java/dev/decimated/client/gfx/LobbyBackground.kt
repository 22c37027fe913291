package dev.decimated.client.gfx

import kotlin.jvm.JvmStatic
import kotlin.math.max
import kotlin.math.round
import kotlin.math.sin
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.resources.ResourceLocation

/**
 * The title/lobby backdrop: a texture drawn cover-fit and biased to its right
 * edge, with a slow horizontal drift.
 */
object LobbyBackground {

    private val TEXTURE =
        ResourceLocation.fromNamespaceAndPath("decimated", "textures/gui/lobby.png")
    private const val W = 640
    private const val H = 360

    fun available(): Boolean = Hud.hasTexture(TEXTURE.toString())

    /** Draws the backdrop over the whole surface. Returns false if the texture is missing. */
    @JvmStatic
    fun draw(graphics: GuiGraphics, width: Int, height: Int): Boolean {
        if (!available()) return false
        // This is a cover fit. At 1280x1024 the scale is 2.844, giving a 450x360 source region.
        val scale = maxOf(width / W.toFloat(), height / H.toFloat())
        val regionW = width / scale
        val regionH = height / scale
        // Right-biased crop with a slow sinusoidal drift.
        val drift = sin(System.currentTimeMillis() / 1000.0 * 0.05) * 6
        // The crop sits 4 px from the right edge, ±6 px of drift over a roughly 126 s period,
        // clamped inside the texture.
        val u = (W - regionW - 4 + drift).coerceIn(0.0, (W - regionW).toDouble()).toFloat()
        // The bottom of the texture is kept; v is 0 when the full height is used.
        val v = max(0f, H - regionH)
        graphics.blit(TEXTURE, 0, 0, width, height, u, v, round(regionW).toInt(), round(regionH).toInt(), W, H)
        return true
    }
}
