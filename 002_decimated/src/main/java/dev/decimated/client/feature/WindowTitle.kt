/*
 * Rebuilds the OS window title from game state and sets it on a tick schedule, with one text out
 * of game, one for singleplayer and a day, clock and survivor text on a server.
 */
package dev.decimated.client.feature

import dev.decimated.client.Client
import dev.decimated.client.Feature
import dev.decimated.client.gfx.Game
import dev.decimated.client.gfx.World
import dev.decimated.client.net.Link

/** Keeps the OS window title live with the current server and world state. */
object WindowTitle : Feature() {
    private var ticks = 0
    private var applied = ""

    private fun title(): String {
        if (!Game.inGame()) return "Decimated - Zombie Apocalypse"
        val server = Game.serverAddress()
        if (server.isEmpty()) return "Decimated - Singleplayer"
        val day = Game.day().toInt()
        val time = World.clock(Game.dayTime())
        val roster = Link.roster
        // Without a roster the survivor count is left out.
        val players = roster?.let { " · ${it.players().size}/${it.max} survivors" }.orEmpty()
        return "Decimated - Day $day · $time$players"
    }

    override fun tick() {
        ticks++
        val next = if (ticks % 20 == 0 || applied.isEmpty()) title() else return
        applied = next
        Client.mc.window.setTitle(next)
    }
}
