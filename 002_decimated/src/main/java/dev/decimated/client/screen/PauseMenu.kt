/*
 * Builds and draws the in-game pause screen. Each draw lays out the resume, settings and
 * disconnect buttons in a left column. In admin mode it fills the right side with admin tools and
 * the log panel; otherwise it shows a status card with the day phase, players and the local
 * player's condition. Left clicks, scrolls and Ctrl key chords reach AdminTools and LogPanel
 * before the base screen, and closing the screen notifies LogPanel.
 */
package dev.decimated.client.screen

import dev.decimated.client.Client
import dev.decimated.client.feature.Admin
import dev.decimated.client.feature.AdminTools
import dev.decimated.client.feature.LogPanel
import dev.decimated.client.gfx.Game
import dev.decimated.client.gfx.Hud
import dev.decimated.client.gfx.Look
import dev.decimated.client.gfx.World
import dev.decimated.client.net.Link
import org.lwjgl.glfw.GLFW
import kotlin.math.roundToInt

/**
 * Pause screen: resume, settings and disconnect buttons, with the admin tools and log panel
 * or a status card beside them.
 */
class PauseMenu : DecimatedScreen("pause") {

    // Adds the buttons and returns the column x and logo y.
    private fun layout(w: Int, h: Int): Pair<Int, Int> {
        // Sizes scale with the window but are clamped: at w=400 the margin is 32 and the width 112
        // is raised to 140; at w=800 they are 64 and 180.
        val margin = (w * 0.08).toInt().coerceAtLeast(16)
        val bw = (w * 0.28).toInt().coerceIn(140, 180)
        val logoY = (h * 0.16).toInt().coerceAtLeast(16)

        // An empty server address counts as singleplayer, so the third button reads "Save and
        // Quit".
        val singleplayer = Game.serverAddress().isEmpty()
        listOf(
            Triple("resume", "Resume", 0),
            Triple("settings", "Settings", 1),
            Triple("disconnect", if (singleplayer) "Save and Quit" else "Disconnect", 2),
        ).forEachIndexed { i, (id, label, kind) ->
            val bh = if (kind == 0) 22 else 20
            // Rows start 44 below the logo and step 24, with 3 extra after resume; at logoY=48 the
            // rows sit at 92, 119 and 143, and resume is 22 tall.
            buttons += Look.Button(id, label, margin, logoY + 44 + i * 24 + (if (i > 0) 3 else 0), bw, bh, kind == 0, kind == 1)
        }
        // The draw step reuses these values to place the logo and the right column.
        return margin to logoY
    }

    override fun pressed(button: Look.Button) {
        when (button.id) {
            "resume" -> Client.mc.setScreen(null)
            "settings" -> Client.mc.setScreen(SettingsScreen(this))
            "disconnect" -> disconnect()
        }
    }

    // Left clicks go to the admin tools and the log panel first.
    override fun click(mx: Double, my: Double, button: Int): Boolean {
        // AdminTools gets the click first, and LogPanel is asked only if AdminTools did not take
        // it.
        if (button == 0 && (AdminTools.click(mx, my) || LogPanel.click(mx, my))) return true
        return super.click(mx, my, button)
    }

    // Any scroll goes to the log panel.
    override fun mouseScrolled(mx: Double, my: Double, scrollX: Double, scrollY: Double): Boolean {
        // Only the vertical delta is passed on, and the scroll is always reported as handled.
        LogPanel.scrolled(scrollY)
        return true
    }

    // Ctrl+T toggles admin mode for admins; Ctrl+C copies the visible log.
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int) = when {
        // The infix and binds tighter than !=, so this tests the control bit; other held modifiers
        // still match.
        modifiers and GLFW.GLFW_MOD_CONTROL != 0 && keyCode == GLFW.GLFW_KEY_T && Admin.isAdmin -> {
            Admin.toggle(); true
        }
        modifiers and GLFW.GLFW_MOD_CONTROL != 0 && keyCode == GLFW.GLFW_KEY_C && LogPanel.visible() -> { LogPanel.copy(); true }
        else -> super.keyPressed(keyCode, scanCode, modifiers)
    }

    override fun removed() {
        LogPanel.closed()
    }

    private fun disconnect() {
        val mc = Client.mc
        // Read before any disconnect call, so the choice below reflects the state while still
        // connected.
        val integrated = mc.isLocalServer
        mc.level?.disconnect()
        // A local world shows a "saving level" message screen while it disconnects.
        if (integrated) mc.disconnect(net.minecraft.client.gui.screens.GenericMessageScreen(net.minecraft.network.chat.Component.translatable("menu.savingLevel")))
        else mc.disconnect()
        mc.setScreen(net.minecraft.client.gui.screens.TitleScreen())
    }

    override fun draw(w: Int, h: Int, mx: Int, my: Int, delta: Float) {
        // Dim the world behind the menu.
        Hud.gradient(0, 0, w, h, 0xB0070505L, 0xD80A0505L)
        // Adds a second dark layer over the left half, behind the button column.
        Hud.rect(0, 0, w / 2, h, 0x90000000L)

        // Red smear across the scrim.
        Look.smear(w * 0.4, h * 0.75, w * 0.5, 8.0, -0.05, 0x40, 17)

        val (margin, logoY) = layout(w, h)
        val logoScale = if (w < 420) 2.0 else 2.5
        Look.logo(margin, logoY, logoScale)
        Look.bigText("GAME PAUSED", margin, logoY + 8 * logoScale + 8, 0xFFD6D3D1L, 1)
        Hud.rect(margin, logoY + 8 * logoScale + 19, margin + 40, logoY + 8 * logoScale + 20, 0xFFE5484DL)

        for (b in buttons) {
            val hov = b.contains(mx, my)
            if (b.id == "disconnect") {
                // Disconnect: dark fill, accent bar on the left edge when hovered.
                Hud.rect(b.x, b.y, b.x + b.w, b.y + b.h, if (hov) 0xE01A0B0CL else 0xA0080606L)
                if (hov) Hud.rect(b.x, b.y, b.x + 2, b.y + b.h, 0xFFE5484DL)
                val ts = 1.5
                // Centres the text at 1.5 scale: a 140-wide button and a label 60 wide give x =
                // b.x + 70 - 45.
                Look.bigText(b.label, (b.x + b.w / 2 - Hud.textWidth(b.label) * ts / 2).toInt(), b.y + 5, if (hov) 0xFFFFFFFFL else 0xFFE5484DL, ts)
            } else Look.drawButton(b, hov)
        }

        // Admin tools and log on the right, or the status card.
        val first = buttons.first()
        // The column starts 16 right of the resume button but not left of 40% of the width; at
        // w=800 that gives colX=320 and colW=472.
        val colX = maxOf(first.x + first.w + 16, (w * 0.4).toInt())
        val colW = w - 8 - colX
        val cardW = 168
        val cardX = w - margin - cardW
        // At w=400, colW is 204, so the tools fit; cardX=200 fails the card test, so the card is
        // hidden there.
        if (Admin.mode() && colW >= 190) {
            AdminTools.draw(colX, 8, colW, mx, my)
            val ly = 8 + AdminTools.height(colW) + 6
            // The log starts 6 below the tools and is drawn only if at least 50 remains above the
            // 30-high footer.
            if (LogPanel.visible() && h - 30 - ly >= 50) LogPanel.draw(colX, ly, colW, h - 30 - ly)
        } else if (cardX > margin + 200) {
            statusCard(cardX, logoY, cardW)
        }

        Hud.text("\u00A77Esc \u00A78to resume", margin, h - 16, 0xFF8F8A86L, false)
        val server = Game.serverAddress()
        val rtt = Game.ping()
        // Shows "address · 45ms" when the ping is positive, the bare address otherwise, and
        // "Singleplayer" when there is no address.
        Hud.textRight((if (server.isNotEmpty()) server + (if (rtt > 0) " \u00B7 $rtt" + "ms" else "") else "Singleplayer"), w - margin, h - 16, 0xFF57534EL, false)
    }

    private fun statusCard(x: Int, y: Int, w: Int) {
        val h = 123
        Look.card(x, y, w, h)
        Hud.text("STATUS", x + 8, y + 7, 0xFFE5484DL, false)

        var ly = y + 21
        val tx = x + 8
        val rr = x + w - 8
        // ly is a running cursor; each line moves it 11, and each divider moves it 7.
        fun line(s: String) {
            Hud.text(s, tx, ly, 0xFFFFFFFFL, false)
            ly += 11
        }
        fun divider() {
            Hud.rect(tx, ly + 1, rr, ly + 2, 0xFF0F0D0DL)
            Hud.rect(tx, ly + 2, rr, ly + 3, 0xFF3A3534L)
            ly += 7
        }
        // A missing value shows as "--" instead of a formatted number.
        fun num(n: Int?) = n?.let { World.formatNumber(it) } ?: "--"

        // Day, clock and the current phase with its progress.
        val dt = Game.dayTime()
        val ph = World.phase(dt)
        line((if (ph.night) "\u00A7c\u263E" else "\u00A7e\u2600") + " \u00A7fDay ${Game.day().toInt()} \u00A77\u00B7 \u00A7f${World.clock(dt)}")
        line((if (ph.night) "\u00A7c" else "\u00A7e") + ph.label)
        // The bar sits 2 above the cursor, under the phase label; the extra 3 then clears it.
        Hud.bar(tx, ly - 2, rr - tx, 2, ph.progress, if (ph.night) 0xFFF05252L else 0xFFFCD34DL, 0x60000000)
        ly += 3

        // Players online.
        val roster = Link.roster
        line(if (roster != null) "\u00A7a\u25CF \u00A7f${roster.players().size}\u00A77/${roster.max} survivors online" else "\u00A77Singleplayer")

        divider()

        // Health, thirst, infection, conditions and stats.
        val lp = Link.player
        // Health rounds up, so 0.4 shows as 1 and a living player never reads 0; max health rounds
        // to nearest.
        val hp = Math.ceil(Game.health()).toInt()
        val hmax = Game.maxHealth().roundToInt()
        val thirst = if (lp != null) "${lp.thirst.roundToInt()}%" else "--"
        line("\u00A7c\u2764 \u00A7f$hp\u00A77/$hmax" + "   \u00A7bThirst \u00A7f$thirst")
        val infection = when {
            lp == null -> "\u00A77--"
            lp.infected -> "\u00A72Stage ${lp.infectionStage}"
            else -> "\u00A7aClean"
        }
        // Lists only the active conditions, e.g. "Bleeding, Broken leg"; with none, or with no
        // player, no suffix is added.
        val statuses = listOfNotNull(if (lp?.bleeding == true) "\u00A7cBleeding" else null, if (lp?.brokenLeg == true) "\u00A76Broken leg" else null)
            .joinToString("\u00A77, ")
        line("\u00A77Infection: $infection" + (if (statuses.isNotEmpty()) "\u00A77, $statuses" else ""))
        line("\u00A7e\u26C3 \u00A7f${num(lp?.coins)}" + "   \u00A7c\u2694 \u00A7f${num(lp?.kills)}" + "   \u00A77\u2620 \u00A7f${num(lp?.deaths)}")
    }
}
