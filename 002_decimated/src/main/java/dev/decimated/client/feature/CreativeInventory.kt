package dev.decimated.client.feature

import dev.decimated.client.Client
import dev.decimated.client.Feature
import dev.decimated.client.gfx.Game
import dev.decimated.client.gfx.Hud
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.inventory.InventoryScreen

/**
 * Adds a "Survival" button beside the creative inventory that opens the
 * normal survival inventory.
 */
object CreativeInventory : Feature() {
    private const val W = 70
    private const val H = 20

    // Just past the right edge of the creative panel; null when it would not fit on screen.
    private fun place(screen: Screen): Pair<Int, Int>? {
        // Assumes a 195 by 136 panel centred on screen. At width 427 the button starts at 315 and
        // ends at 385.
        val x = (screen.width - 195) / 2 + 195 + 4
        val y = (screen.height - 136) / 2 + 4
        return if (x + W <= screen.width - 2) x to y else null
    }

    // Matched by simple class name rather than by type.
    private fun isCreative(screen: Screen): Boolean =
        screen.javaClass.simpleName == "CreativeModeInventoryScreen"

    override fun screenDraw(screen: Screen, mouseX: Int, mouseY: Int, partialTick: Float) {
        if (!isCreative(screen) || !Game.inGame()) return
        val (x, y) = place(screen) ?: return
        // Half-open bounds, the same test screenPress uses, so hover and click agree.
        val hot = mouseX in x until x + W && mouseY in y until y + H

        // Raised to z 300 so it draws above the screen's own contents.
        Hud.push()
        // The finally keeps push and pop paired if any draw call throws.
        try {
            Hud.translate(0, 0, 300)
            Hud.rect(x, y, x + W, y + H, if (hot) 0xE01A0B0CL else 0xC0080606L)
            Hud.outline(x, y, W, H, if (hot) 0xFFE5484DL else 0xFF2A2626L)
            if (hot) Hud.rect(x, y, x + 2, y + H, 0xFFE5484DL)
            Hud.item("minecraft:chest", x + 3, y + 2)
            Hud.text("Survival", x + 22, y + 6, if (hot) 0xFFFFFFFFL else 0xFFD6D3D1L, false)
        } finally {
            Hud.pop()
        }
    }

    // Only a left click on the button is consumed.
    override fun screenPress(screen: Screen, x: Double, y: Double, button: Int): Boolean {
        // Returning false leaves the event to the creative screen.
        if (!isCreative(screen) || button != 0) return false
        val (bx, by) = place(screen) ?: return false
        if (x < bx || x >= bx + W || y < by || y >= by + H) return false

        Client.sound("minecraft:ui.button.click", 0.25f)
        // Without a player the click is still consumed, though nothing opens.
        val player = Client.mc.player ?: return true
        // The screen switch is deferred via execute rather than done inside the click handler.
        Client.mc.execute { Client.mc.setScreen(InventoryScreen(player)) }
        return true
    }
}
