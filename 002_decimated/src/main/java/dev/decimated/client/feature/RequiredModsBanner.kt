/*
 * Tells the player about required mods that were installed or failed to install. When
 * "mods:installed" arrives in game, event posts one chat line for each non-empty list. banner
 * draws the same lists as centred coloured bars 16 pixels apart. The HUD, the menu overlay and the
 * disconnect screen each call banner with their own top offset.
 */
package dev.decimated.client.feature

import dev.decimated.client.Client
import dev.decimated.client.Feature
import dev.decimated.client.gfx.Game
import dev.decimated.client.gfx.Hud
import dev.decimated.client.update.RequiredMods
import net.minecraft.client.gui.screens.Screen

// Reports required mods that were installed (restart needed) or could not be installed,
// in chat, on the HUD, in the menu and on the disconnect screen.
object RequiredModsBanner : Feature() {
    private val guide get() = "${Client.SITE}/guide"

    override fun event(name: String, data: Any?) {
        // Ignored outside a world, so chat is only written while in game.
        if (name != "mods:installed" || !Game.inGame()) return
        val installed = RequiredMods.installed()
        val failed = RequiredMods.failed()
        if (installed.isNotEmpty()) Client.chat(
            "§c§l⚠ §cInstalled ${installed.joinToString(", ")}. §fRestart Minecraft §cto load ${if (installed.size > 1) "them" else "it"}."
        )
        if (failed.isNotEmpty()) Client.chat(
            "§c§l⚠ §cCouldn't install ${failed.joinToString(", ")}. §7Get ${if (failed.size > 1) "them" else "it"} from §f$guide"
        )
    }

    private fun banner(width: Int, top: Int) {
        var y = top
        val lines = mutableListOf<Pair<String, Long>>()
        val installed = RequiredMods.installed()
        val failed = RequiredMods.failed()
        // the restart line blinks between two reds
        if (installed.isNotEmpty())
            lines += "⚠ Installed ${installed.joinToString(", ")}: restart Minecraft to play" to
                if (System.currentTimeMillis() % 1400 < 700) 0xE0A4161AL else 0xE07A1015L
        if (failed.isNotEmpty())
            lines += "⚠ Couldn't install ${failed.joinToString(", ")}: get ${if (failed.size > 1) "them" else "it"} at $guide" to 0xE07A1015L
        for ((text, color) in lines) {
            val w = Hud.textWidth(text) + 16
            val x = width / 2 - w / 2
            Hud.rect(x, y, x + w, y + 14, color)
            Hud.text(text, x + 8, y + 3, 0xFFFFFFFFL)
            y += 16
        }
    }

    override fun menuOverlay(width: Int, height: Int, mouseX: Int, mouseY: Int) =
        banner(width, height - 44 * 2)

    override fun render(width: Int, height: Int, partialTick: Float) {
        if (Game.inGame() && !Game.hudHidden()) banner(width, 40)
    }

    // also drawn at the top of vanilla's disconnect screen
    override fun screenDraw(screen: Screen, mouseX: Int, mouseY: Int, partialTick: Float) {
        // The screen is matched by its simple class name, not by its type.
        if (screen.javaClass.simpleName == "DisconnectedScreen") banner(screen.width, 8)
    }
}
