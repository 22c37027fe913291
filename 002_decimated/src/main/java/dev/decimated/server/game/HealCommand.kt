/*
 * A command that brings an online player back to full health and food with 20 points, sets thirst
 * to 100, and clears their bleeding, leg and infection conditions through Conditions and
 * Infection.
 */
package dev.decimated.server.game

import dev.decimated.server.core.CommandCtx
import dev.decimated.server.core.CommandError
import dev.decimated.server.core.GameCommand
import dev.decimated.server.core.Server
import dev.decimated.server.core.Util

class HealCommand : GameCommand("heal") {
    override val permission = "myscript.heal"
    override val usage = "/heal [player]"
    override fun run(ctx: CommandCtx): Boolean {
        // The first argument wins. With no argument the caller's own name is used, and a caller
        // that is not a player gets "Players only."
        val targetName = ctx.arg(0) ?: ctx.player?.playerName ?: throw CommandError("Players only.")
        val target = Server.playerByName(targetName) ?: throw CommandError("$targetName isn't online.")
        target.health = target.maxHealth
        target.foodData.foodLevel = 20
        Conditions.setThirst(target, 100.0)
        Conditions.stopBleeding(target)
        Conditions.healLeg(target)
        Infection.cure(target, treated = false)
        ctx.reply("&aHealed ${target.playerName}")
        return true
    }
    override fun tab(ctx: CommandCtx): List<String> =
        if (ctx.args.size == 1) Util.playerNames(ctx.arg(0) ?: "") else emptyList()
}
