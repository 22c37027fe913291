/*
 * Narrows GameCommand to players: the final run takes ctx.requirePlayer() and passes it, with ctx,
 * to the subclass's run.
 */
package dev.decimated.server.core

import net.minecraft.server.level.ServerPlayer

// A GameCommand only players can run.
abstract class PlayerCommand(name: String) : GameCommand(name) {

    abstract fun run(player: ServerPlayer, ctx: CommandCtx): Boolean

    final override fun run(ctx: CommandCtx): Boolean = run(ctx.requirePlayer(), ctx)
}
