/*
 * Stores a position by its saved world name and coordinates; level() resolves the name through
 * Server and gives null if that world isn't loaded.
 */
package dev.decimated.server.core

import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer

// A position given by world name and coordinates.
data class Spot(val world: String, val x: Double, val y: Double, val z: Double) {

    fun level(): ServerLevel? = Server.level(world)

    companion object {
        fun of(player: ServerPlayer): Spot {
            val level = player.level()
            // The overworld is therefore stored as "world".
            return Spot(Server.levelName(level), player.x, player.y, player.z)
        }
    }
}
