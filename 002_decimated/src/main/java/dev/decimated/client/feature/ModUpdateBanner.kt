package dev.decimated.client.feature

import dev.decimated.client.Client
import dev.decimated.client.Feature
import dev.decimated.client.gfx.Game
import dev.decimated.client.gfx.Hud
import dev.decimated.client.update.ModUpdater

/** Tells the player when the updater has swapped a new client in: a red banner over the
 *  menu and in-game, saying to restart, plus a chat line in game. A failed update flips the
 *  banner to an error with the download link instead. */
object ModUpdateBanner : Feature() {

    private val DOWNLOAD = "${Client.SITE}/download"
    /**
     * Only the failure message uses this flag. The "mod:update" chat line repeats on every event
     * while in game.
     */
    private var toldInGame = false
    private var button: IntArray? = null   // {x, y, w, h} of the download button while it's drawn

    override fun event(name: String, data: Any?) {
        if (name == "mod:update") {
            if (!Game.inGame()) return
            Client.chat("§c§l⚠ §cDecimated was updated. §fRestart Minecraft §cto finish, or things may break.")
        } else if (name == "mod:updateFailed" && Game.inGame() && !toldInGame) {   // in game only, told once
            toldInGame = true
            Client.chat("§c§l⚠ §cDecimated couldn't update itself (${data ?: "unknown problem"}).")
            Client.chat("§7Download it from §f$DOWNLOAD §7and replace the old jar in your mods folder.")
        }
    }

    /** The red banner (failed, or pending update) at the caller's [y]. The failed one gets a
     *  download button when [clickable], otherwise a second line with the link. */
    private fun banner(width: Int, y: Int, mouseX: Int, mouseY: Int, clickable: Boolean) {
        // Cleared on every call, so menuClick ignores clicks once the failure banner is gone. The
        // in-game call also clears it.
        button = null
        // A failure takes priority, and the pending-update banner is not drawn while one is set.
        ModUpdater.failure?.let { error ->
            val text = "⚠ Decimated couldn't update itself"
            val label = "Download"
            val btn = Hud.textWidth(label) + 12
            // The button's width plus a 6 px gap is added only when the button is shown.
            val w = Hud.textWidth(text) + 16 + if (clickable) btn + 6 else 0
            val x = width / 2 - w / 2
            Hud.rect(x, y, x + w, y + 16, 0xE07A1015)
            Hud.text(text, x + 8, y + 4, 0xFFFFFFFF)
            if (clickable) {
                val bx = x + w - btn - 3
                val hot = mouseX in bx until bx + btn && mouseY in y + 2 until y + 14
                Hud.rect(bx, y + 2, bx + btn, y + 14, if (hot) 0xFFFFFFFF else 0xFFE7E5E4)
                Hud.text(label, bx + 6, y + 4, 0xFF7A1015, false)
                button = intArrayOf(bx, y + 2, btn, 12)
            } else {
                Hud.text("§7Get it at §f$DOWNLOAD", x + 8, y + 18, 0xFFFFFFFF)
            }
            return
        }
        if (!ModUpdater.updatePending) return
        val text = "⚠ Decimated was updated: restart Minecraft to finish installing it"
        val w = Hud.textWidth(text) + 16
        val x = width / 2 - w / 2
        // Alternates between two reds every 700 ms.
        Hud.rect(x, y, x + w, y + 14, if (System.currentTimeMillis() % 1400 < 700) 0xE0A4161A else 0xE07A1015)
        Hud.text(text, x + 8, y + 3, 0xFFFFFFFF)
    }

    override fun menuOverlay(width: Int, height: Int, mouseX: Int, mouseY: Int) {
        // Clickable here, with the mouse position passed through for hover.
        banner(width, height - 54, mouseX, mouseY, clickable = true)
    }

    override fun menuClick(x: Double, y: Double): Boolean {
        val button_ = button ?: return false
        if (x !in button_[0].toDouble()..<(button_[0] + button_[2]).toDouble()) return false
        if (y !in button_[1].toDouble()..<(button_[1] + button_[3]).toDouble()) return false
        Client.openUrl(DOWNLOAD)
        return true
    }

    override fun render(width: Int, height: Int, partialTick: Float) {
        // Mouse at -1, -1 and not clickable, so no button is drawn or made hot in game.
        if (Game.inGame() && !Game.hudHidden()) banner(width, 22, -1, -1, clickable = false)
    }
}
