/*
 * Runs the setspawn command, guarded by the decimated.admin permission, which moves the
 * overworld's default spawn to the caller's block position and yaw, then replies with the
 * coordinates.
 */
package dev.decimated.server.game

import dev.decimated.server.core.CommandCtx
import dev.decimated.server.core.CommandError
import dev.decimated.server.core.GameCommand
import dev.decimated.server.core.Server

class SetSpawnCommand : GameCommand("setspawn") {
    override val permission = "decimated.admin"
    override fun run(ctx: CommandCtx): Boolean {
        val player = ctx.requirePlayer()
        // Callers in other dimensions are rejected because the spawn is always written to the
        // overworld level.
        if (player.serverLevel() != Server.overworld) throw CommandError("The spawn has to be in the overworld.")
        val pos = player.blockPosition()
        Server.overworld.setDefaultSpawnPos(pos, player.yRot)
        ctx.reply("&aSpawn set to ${pos.x}, ${pos.y}, ${pos.z}.")
        return true
    }
}
