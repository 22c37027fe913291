/*
 * A database-backed /home command that passes the calling player to Homes.go.
 */
package dev.decimated.server.game

import dev.decimated.server.core.CommandCtx
import dev.decimated.server.core.GameCommand

class HomeCommand : GameCommand("home") {
    override val requiresDatabase = true
    override fun run(ctx: CommandCtx): Boolean { Homes.go(ctx.requirePlayer()); return true }
}
