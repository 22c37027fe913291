/*
 * Runs the sethome command, which needs the database, by passing the calling player to Homes.set.
 */
package dev.decimated.server.game

import dev.decimated.server.core.CommandCtx
import dev.decimated.server.core.GameCommand

class SetHomeCommand : GameCommand("sethome") {
    override val requiresDatabase = true
    override fun run(ctx: CommandCtx): Boolean {
        Homes.set(ctx.requirePlayer())
        return true
    }
}
