/*
 * Moves the calling player to the overworld's shared spawn. It adds 0.5 to x and z to land at the
 * block's centre, and faces the spawn angle with pitch 0.
 */
package dev.decimated.server.game

import dev.decimated.server.core.CommandCtx
import dev.decimated.server.core.GameCommand
import dev.decimated.server.core.Server

/** Teleports the player to the overworld's shared spawn. */
class SpawnCommand : GameCommand("spawn") {
    override val permission = "decimated.admin"
    override fun run(ctx: CommandCtx): Boolean {
        // A call from outside the game stops here, before any teleport.
        val player = ctx.requirePlayer()
        val level = Server.overworld
        val spawn = level.sharedSpawnPos
        player.teleportTo(
            level,
            spawn.x + 0.5,
            spawn.y.toDouble(),
            spawn.z + 0.5,
            emptySet(),
            level.sharedSpawnAngle,
            0f,
        )
        ctx.reply("&aTeleported to spawn.")
        return true
    }
}
