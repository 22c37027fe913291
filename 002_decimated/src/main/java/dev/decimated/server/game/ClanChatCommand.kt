/*
 * Handles /cc by joining its arguments with spaces and passing them to Clans.chat.
 */
package dev.decimated.server.game

import dev.decimated.server.core.CommandCtx
import dev.decimated.server.core.PlayerCommand

import net.minecraft.server.level.ServerPlayer

class ClanChatCommand : PlayerCommand("cc") {
    override val usage: String = "/cc <message>"

    override fun run(player: ServerPlayer, ctx: CommandCtx): Boolean {
        // With no arguments it returns false and sends nothing.
        if (ctx.args.isEmpty()) return false
        Clans.chat(player, ctx.args.joinToString(" "))
        return true
    }
}
