package dev.decimated.server.game

import dev.decimated.server.core.Server
import dev.decimated.server.core.Tasks
import dev.decimated.server.core.Text
import dev.decimated.server.core.Time

/** The server-list description.
 *
 *  Built dynamically — the day/night atmosphere (vs [Time]), a rotating flavour line, and the live
 *  player count (vs [Server.players]) — and refreshed on a repeating task so the assigned `motd`
 *  stays current. The header is a two-line block: a hard line break then an indented line. */
object Motd {
    private const val TITLE = "&4&l☣ &c&lDECIMATED &4&l☣"

    private val DAY   = listOf("Scavenge while the sun is up", "Daylight won't last", "Loot fast, trust no one", "The quiet is a lie")
    private val NIGHT = listOf("The horde is hunting", "Don't make a sound", "Bolt the doors", "They can hear you")

    /** How long each flavour line stays up, in ms (the line index derives from the clock, so the
     *  rotation survives restarts). */
    private const val ROTATION_MS = 180_000L

    private fun survivors(online: Int, max: Int) = when {
        online == 0 -> "&8no survivors... be the first"
        // Checked after the zero case, so an empty server shows the "be the first" line even when
        // max is 0.
        online >= max -> "&cno room left in the safehouse"
        else -> "&a$online &7survivor${if (online == 1) "" else "s"} alive"
    }

    fun build(): String {
        val time = Time.dayTime()
        val night = Time.isNight(time)
        val accent = if (night) "&9" else "&e"
        val lines = if (night) NIGHT else DAY
        // Both lists have four lines, so the index is (ms / 180000) % 4; at 900000 ms that is slot
        // 5, index 1. Every restart lands on the same line for the same moment.
        val flavour = lines[(System.currentTimeMillis() / ROTATION_MS % lines.size).toInt()]
        val icon = if (night) "&9☽" else "&e☀"

        val header = "  $TITLE &8» ${if (night) "&4" else "&6"}$flavour"
        val stats = "  $icon ${accent}Day ${Time.day()} &8• &f${Time.clock(time)} &8• ${survivors(Server.players().size, Server.mc.maxPlayers)}"
        // Header and stats are joined before colouring, so one call handles the codes in both
        // lines.
        return Text.colour("$header\n$stats")
    }

    fun start() {
        Tasks.repeat("MOTD", 100, 1) { Server.mc.motd = build() }
    }
}
