/*
 * Draws an admin control panel as a grid of buttons and turns clicks on it into game commands or
 * local flag flips. Tools come in two groups: toggles, which show an ON, OFF or -- pill from their
 * state lambda, and actions, which show a centered label. Each draw rebuilds the placed list of
 * button rectangles, and click hit-tests against that list, so clicks only land after a draw and
 * always use the latest layout. Tools marked confirm need a second click within CONFIRM_MS of the
 * first, which only arms them. height gives the panel's pixel height for a width so a caller can
 * size it before drawing.
 */
package dev.decimated.client.feature

import dev.decimated.client.Client
import dev.decimated.client.Startup
import dev.decimated.client.gfx.Game
import dev.decimated.client.gfx.Hud
import dev.decimated.client.gfx.World
import dev.decimated.client.net.Link
import dev.decimated.client.screen.AdminPanelScreen
import net.minecraft.world.effect.MobEffects
import kotlin.math.ceil

/** Admin controls grid. */
object AdminTools {
    /**
     * Flipped only by the box and radar toggles below, with no command sent.
     */
    var showBox = true
    var showRadar = true

    private const val CONFIRM_MS = 3000L
    private const val BUTTON_H = 15
    private const val GAP = 3

    private val MODES = listOf("survival", "creative", "spectator")
    /**
     * Replaced with a fresh list at each draw and filled by grid; click reads it.
     */
    private var placed = mutableListOf<Placed>()
    /**
     * Id of the confirm tool waiting for its second click, with armedAt as the time it was armed;
     * cleared when any tool runs or in draw once CONFIRM_MS has passed.
     */
    private var armedId: String? = null
    private var armedAt = 0L

    private fun nightVision() = Client.mc.player?.hasEffect(MobEffects.NIGHT_VISION) == true

    private fun night(): Boolean {
        val level = Client.mc.level ?: return false
        // The day time keeps counting across days, so modulo 24000 gives the position within one
        // day, e.g. 30000 becomes 6000.
        return World.isNight((level.getDayTime() % 24000).toDouble())
    }

    /**
     * A state lambda that yields null draws the "--" pill, for example when Link.player is null.
     */
    private val toggles: List<Tool> = listOf(
        Tool("god",         { "God mode" },        state = { Link.player?.god }) { Client.command("dadmin god") },
        Tool("nightvision", { "Night vision" },    state = { nightVision() })    { Client.command(if (nightVision()) "effect clear @s minecraft:night_vision" else "effect give @s minecraft:night_vision infinite 0 true") },
        Tool("debug",       { "Debug logs" },      state = { Link.player?.server?.debug }) { val on = Link.player?.server?.debug == true; Client.command("dadmin debug ${if (on) "off" else "on"}") },
        Tool("box",         { "Debug box" },       state = { showBox })   { showBox = !showBox },
        Tool("radar",       { "Radar" },           state = { showRadar }) { showRadar = !showRadar },
    )

    /**
     * Labels are lambdas evaluated every frame, so the Mode, Time and Log captions follow the
     * current state.
     */
    private val actions: List<Tool> = listOf(
        Tool("panel", { "Editor" }) { AdminPanelScreen.open() },
        Tool("mode",  { "Mode: " + Game.gameMode().replaceFirstChar { it.uppercase() }.ifEmpty { "?" } }) {
            // Steps to the next entry in MODES, wrapping at the end: spectator at index 2 gives (2
            // + 1) % 3 = 0, survival; an unknown mode gives indexOf -1, so also survival.
            Client.command("gamemode ${MODES[(MODES.indexOf(Game.gameMode()) + 1) % MODES.size]}")
        },
        Tool("time",      { "Time: " + if (night()) "Night" else "Day" }) { Client.command("time set ${if (night()) "day" else "night"}") },
        Tool("heal",      { "Heal me" }) { Client.command("dadmin heal ${Game.playerName()}") },
        Tool("items",     { "Item menu" }) { Client.command("dadmin items") },
        Tool("perf",      { "Performance" }) { Client.command("dadmin perf"); Client.mc.setScreen(null) },
        Tool("horde",     { "Send horde" }, confirm = true) { Client.command("dadmin horde") },
        Tool("clearlag",  { "Clear lag" },  confirm = true) { Client.command("dadmin clearlag") },
        Tool("logsource", { "Log: " + if (LogPanel.source == LogPanel.Source.SERVER) "Server" else "Client" }) {
            // Anything other than SERVER switches to SERVER.
            LogPanel.source = if (LogPanel.source == LogPanel.Source.SERVER) LogPanel.Source.CLIENT else LogPanel.Source.SERVER
        },
        Tool("copylog",   { "Copy log" }) { LogPanel.copy() },
        Tool("updates",   { "Check updates" }) {
            Client.toast("Decimated", "Checking for updates...")
            Startup.checkForUpdates()
        },
        Tool("reloadserver", { "Reload server" }, danger = true) { Client.command("decimated reload") },
    )

    /** Clicks are ours while admin mode is on. */
    fun click(x: Double, y: Double): Boolean {
        // Returning false leaves the click to the caller when admin mode is off or no button is
        // under the pointer.
        if (!Admin.mode()) return false
        val hit = placed.firstOrNull { x >= it.x && x < it.x + it.w && y >= it.y && y < it.y + it.h } ?: return false
        val tool = hit.tool
        // Arms instead of running when another tool is armed or the arm has expired; a second
        // click exactly 3000 ms later re-arms rather than runs.
        if (tool.confirm && (armedId != tool.id || System.currentTimeMillis() - armedAt >= CONFIRM_MS)) {
            armedId = tool.id
            armedAt = System.currentTimeMillis()
            Client.sound("minecraft:ui.button.click", 0.25f, 0.7f)
            return true
        }
        // Running any tool clears the armed state, even if a different tool was armed.
        armedId = null
        Client.sound("minecraft:ui.button.click", 0.25f)
        tool.run()
        return true
    }

    /**
     * One column per 92 px of inner width, at least two: w = 300 gives (300 - 16) / 92 = 3.
     */
    private fun columns(w: Int) = maxOf(2, (w - 16) / 92)

    private fun grid(tools: List<Tool>, x: Int, y: Int, w: Int, columns: Int): Int {
        // With w = 284 and 3 columns, each cell is (284 - 6) / 3 = 92 px wide.
        val cellW = (w - GAP * (columns - 1)) / columns
        tools.forEachIndexed { i, tool ->
            placed.add(Placed(tool, x + (i % columns) * (cellW + GAP), y + (i / columns) * (BUTTON_H + GAP), cellW, BUTTON_H))
        }
        // Returns the bottom edge of the last row: 5 toggles in 3 columns make 2 rows, so y + 2 *
        // 18 - 3 = y + 33.
        return y + ceil(tools.size.toDouble() / columns).toInt() * (BUTTON_H + GAP) - GAP
    }

    fun height(w: Int): Int {
        val columns = columns(w)
        val rows = ceil(toggles.size.toDouble() / columns).toInt() + ceil(actions.size.toDouble() / columns).toInt()
        // Worked for w = 300: 3 columns give 2 toggle rows and 4 action rows, so 18 + 6 * 18 - 3 +
        // 16 = 139, which covers draw's 19 px top offset, the 8 px gap between groups and a bottom
        // margin.
        return 18 + rows * (BUTTON_H + GAP) - GAP + 16
    }

    fun draw(x: Int, y: Int, w: Int, mouseX: Int, mouseY: Int) {
        val h = height(w)
        Hud.gradient(x, y, x + w, y + h, 0xE82C2827, 0xE81B1818)
        Hud.outline(x, y, w, h, 0xFF050404)
        Hud.rect(x + 1, y + 1, x + w - 1, y + 2, 0xFF4D4745)

        // red corner mark beside the title
        Hud.rect(x + 3, y + 3, x + 10, y + 4, 0xFFE5484D)
        Hud.rect(x + 3, y + 3, x + 4, y + 10, 0xFFE5484D)
        Hud.text("ADMIN", x + 8, y + 7, 0xFFE5484D, shadow = false)
        val hint = "§7Ctrl+T §8to leave admin mode"
        Hud.textScaled(hint, x + w - 8 - Hud.textWidth(hint) * 0.75, y + 8, 0xFF8F8A86, 0.75)

        val columns = columns(w)
        // Starts empty so click never hits buttons from an earlier layout.
        placed = mutableListOf()
        val below = grid(toggles, x + 8, y + 19, w - 16, columns)
        grid(actions, x + 8, below + 8, w - 16, columns)

        // A two-line separator sits inside the 8 px gap between the toggle and action groups.
        Hud.rect(x + 8, below + 3, x + w - 8, below + 4, 0xFF0F0D0D)
        Hud.rect(x + 8, below + 4, x + w - 8, below + 5, 0xFF3A3534)

        // Expires the arm here too, so the red outline and prompt vanish after the timeout even
        // without another click.
        if (armedId != null && System.currentTimeMillis() - armedAt >= CONFIRM_MS) armedId = null
        for (p in placed) {
            val hover = mouseX >= p.x && mouseX < p.x + p.w && mouseY >= p.y && mouseY < p.y + p.h
            val confirming = armedId == p.tool.id
            Hud.rect(p.x, p.y, p.x + p.w, p.y + p.h, if (hover) 0xE01A0B0C else 0xC0080606)
            Hud.outline(p.x, p.y, p.w, p.h, if (confirming) 0xFFE5484D else 0xFF2A2626)
            if (hover) Hud.rect(p.x, p.y, p.x + 2, p.y + p.h, 0xFFE5484D)

            val textY = p.y + (p.h - 8) / 2 + 1
            val stateOf = p.tool.state
            if (stateOf != null) {
                val state = stateOf()
                Hud.text(p.tool.label(), p.x + 6, textY, if (hover) 0xFFFFFFFF else 0xFFD6D3D1, shadow = false)
                val pill = when (state) {
                    null -> "--"
                    true -> "ON"
                    false -> "OFF"
                }
                val pw = Hud.textWidth(pill) + 6
                // Right-aligns the pill 3 px inside the button's edge.
                val px = p.x + p.w - pw - 3
                Hud.rect(px, p.y + 3, px + pw, p.y + p.h - 3, if (state == true) 0xFF14532D else 0xFF1C1917)
                Hud.textScaled(pill, px + 3, p.y + 4.5, if (state == true) 0xFF4ADE80 else 0xFF57534E, 0.85)
            } else {
                val label = when {
                    confirming -> "Click to confirm"
                    else -> p.tool.label()
                }
                val color = when {
                    confirming -> 0xFFE5484D
                    p.tool.danger -> 0xFFF87171
                    hover -> 0xFFFFFFFF
                    else -> 0xFFD6D3D1
                }
                Hud.textCentered(label, p.x + p.w / 2, textY, color, shadow = false)
            }
        }
    }

    /**
     * A non-null state makes the tool render as a toggle; confirm and danger only change click
     * handling and the label color of action buttons.
     */
    private class Tool(
        val id: String,
        val label: () -> String,
        val state: (() -> Boolean?)? = null,
        val confirm: Boolean = false,
        val danger: Boolean = false,
        val run: () -> Unit,
    )

    /**
     * One tool's on-screen rectangle for the current frame; hit tests treat the right and bottom
     * edges as exclusive.
     */
    private class Placed(val tool: Tool, val x: Int, val y: Int, val w: Int, val h: Int)
}
