/*
 * Lists every level milestone from LevelUnlocks to the calling player. Each one is marked reached
 * or not by comparing the player's experience level with the milestone's level.
 */
package dev.decimated.server.game

import dev.decimated.server.core.CommandCtx
import dev.decimated.server.core.GameCommand
import net.minecraft.server.level.ServerPlayer

/** /unlocks - the level milestones, greyed out until reached. */
class UnlocksCommand : GameCommand("unlocks") {
    override fun run(ctx: CommandCtx): Boolean {
        val player = ctx.requirePlayer()
        val milestones = LevelUnlocks.all()
        ctx.reply("&6&lLevel unlocks &7(you're level ${player.experienceLevel})")
        if (milestones.isEmpty()) ctx.reply("&7Nothing to unlock yet.")
        for (milestone in milestones) {
            // Reaching exactly the milestone level counts, so a level-10 player sees a level-10
            // milestone as reached.
            val reached = player.experienceLevel >= milestone.level
            val mark = if (reached) "&a\u2714" else "&8\u2716"
            val label = if (reached) "&f${milestone.name}" else "&8${milestone.name}"
            ctx.reply("$mark &7Lv ${milestone.level} $label &8- &7${milestone.description}")
        }
        return true
    }
}
