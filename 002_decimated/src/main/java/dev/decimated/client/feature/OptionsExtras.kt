/*
 * Adds two buttons at the bottom left of the Options screen and opens the matching screen when one
 * is clicked. Both drawing and hit testing take their layout from spots, so the drawn buttons and
 * the clickable areas share the same positions. Which pair appears depends on whether a game is
 * running, and each opened screen gets the Options screen as its parent.
 */
package dev.decimated.client.feature

import dev.decimated.client.Client
import dev.decimated.client.Feature
import dev.decimated.client.gfx.Game
import dev.decimated.client.gfx.Hud
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.achievement.StatsScreen
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen

/** Two extra buttons at the bottom left of the Options screen: Singleplayer and Multiplayer
 *  from the main menu, Advancements and Statistics in-game. */
object OptionsExtras : Feature() {

    private const val W = 96
    private const val H = 20

    /**
     * The screen is matched by its simple class name rather than by type.
     */
    private fun isOptions(screen: Screen) = screen.javaClass.simpleName == "OptionsScreen"

    /** (key, label, top) of each button; empty when the screen is too narrow. */
    private fun spots(screen: Screen): List<Triple<String, String, Int>> {
        val edge = screen.width / 2 - 100                         // left edge of the centred buttons
        // The buttons need the centred column to start at x 108 or more. For example, a 400-wide
        // screen gives an edge of 100, so no buttons appear.
        if (edge < 10 + W + 2) return emptyList()
        val (first, second) = if (Game.inGame())
            ("advancements" to "Advancements") to ("stats" to "Statistics")
        else
            ("singleplayer" to "Singleplayer") to ("multiplayer" to "Multiplayer")
        // The tops sit 51 and 27 px above the bottom, so with H at 20 the buttons are 4 px apart.
        return listOf(
            Triple(first.first, first.second, screen.height - 48 - 3),
            Triple(second.first, second.second, screen.height - 24 - 3),
        )
    }

    override fun screenDraw(screen: Screen, mouseX: Int, mouseY: Int, partialTick: Float) {
        if (!isOptions(screen)) return
        for ((_, label, y) in spots(screen)) {
            val hot = mouseX in 6..<6 + W && mouseY in y..<y + H
            Hud.rect(6, y, 6 + W, y + H, if (hot) 0xE01A0B0C else 0xC0080606)
            Hud.outline(6, y, W, H, 0xFF2A2626)
            if (hot) Hud.rect(6, y, 8, y + H, 0xFFE5484D)
            // 54 is the button's horizontal centre, 6 + W / 2.
            Hud.textCentered(label, 54, y + 6, if (hot) 0xFFFFFFFF else 0xFFD6D3D1, false)
        }
    }

    override fun screenPress(screen: Screen, x: Double, y: Double, button: Int): Boolean {
        // Only the left mouse button counts.
        if (!isOptions(screen) || button != 0) return false
        val hit = spots(screen).firstOrNull { x in 6.0..<6.0 + W && y in it.third.toDouble()..<(it.third + H).toDouble() }
            ?: return false
        Client.sound("minecraft:ui.button.click", 0.25f)
        val mc = Client.mc
        mc.execute {   // deferred, so nothing runs inside the input event
            val player = mc.player
            // Advancements and statistics need a player, so without one the click plays its sound
            // but opens nothing.
            when (hit.first) {
                "singleplayer" -> mc.setScreen(SelectWorldScreen(screen))
                "advancements" -> if (player != null) mc.setScreen(AdvancementsScreen(player.connection.advancements, screen))
                "stats" -> if (player != null) mc.setScreen(StatsScreen(screen, player.stats))
                "multiplayer" -> mc.setScreen(JoinMultiplayerScreen(screen))
            }
        }
        return true
    }
}
