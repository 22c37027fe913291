package dev.decimated.client.screen

import dev.decimated.client.Client
import dev.decimated.client.gfx.Hud
import dev.decimated.client.gfx.Look
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Renderable
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * previous is reopened on close, and null closes to no screen. pauses is reported by
 * isPauseScreen.
 */
abstract class DecimatedScreen(val id: String, val previous: Screen? = null, private val pauses: Boolean = true) :
    Screen(Component.literal("Decimated")) {

    /** Hit areas registered during the current draw pass. */
    protected val buttons = ArrayList<Look.Button>()

    /** Draw the whole screen. Call [button] for anything clickable. */
    abstract fun draw(width: Int, height: Int, mouseX: Int, mouseY: Int, partialTick: Float)

    /** Override to handle a click on a registered button. */
    protected open fun pressed(button: Look.Button) {}

    /** Routes a click to a registered button. Override for extras. */
    protected open fun click(x: Double, y: Double, mouse: Int): Boolean {
        // Only mouse button 0 can press a button; any other button reports the click as unhandled.
        if (mouse != 0) return false
        val button = Look.hit(buttons, x, y) ?: return false
        Client.sound("minecraft:ui.button.click", 0.25f)
        pressed(button)
        return true
    }

    /** Draws a button and registers its hit area for this frame. */
    protected fun button(button: Look.Button, mouseX: Int, mouseY: Int) {
        buttons += button
        Look.drawButton(button, button.contains(mouseX, mouseY))
    }

    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Hit areas are rebuilt each frame, so a click only matches buttons drawn in the last
        // render.
        buttons.clear()
        // Restored in finally, so a draw that throws still leaves Hud with its earlier graphics.
        val saved = Hud.graphics
        Hud.begin(graphics)
        try {
            draw(width, height, mouseX, mouseY, partialTick)
        } finally {
            Hud.end(saved)
        }
        // Children like edit boxes draw themselves here.
        for (renderable in renderables) renderable.render(graphics, mouseX, mouseY, partialTick)
    }

    // No background is drawn.
    override fun renderBackground(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {}

    /**
     * Children such as edit boxes get the click first. Registered buttons see only clicks the
     * children left unhandled.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean =
        super.mouseClicked(mouseX, mouseY, button) || click(mouseX, mouseY, button)

    // ESC returns to the screen that opened this one.
    override fun onClose() { Client.mc.setScreen(previous) }

    override fun isPauseScreen() = pauses
}
