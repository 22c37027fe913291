/*
 * Handles the quests command, also reachable as quest, by telling the player each active quest's
 * name, clamped progress and description. It then sends a comma-joined list of completed quest
 * names. Unlike the board menu, it applies no 18-entry limits. run always returns true.
 */
package dev.decimated.server.game

import dev.decimated.server.core.CommandCtx
import dev.decimated.server.core.PlayerCommand
import dev.decimated.server.core.tell
import net.minecraft.server.level.ServerPlayer

class QuestsCommand : PlayerCommand("quests") {
    override val aliases: List<String> = listOf("quest")

    /** Show your active quests, their progress, and what you've completed. */
    override fun run(player: ServerPlayer, ctx: CommandCtx): Boolean {
        val active = Quests.active(player.uuidString)
        val completed = Quests.completed(player.uuidString)
        player.tell("&6&lQuests")
        if (active.isEmpty()) player.tell("&7No active quests right now.")
        for ((q, progress) in active) {
            val need = q.objective.amount
            // minOf keeps the shown count from passing the objective; for example, 12 progress
            // against 10 shows 10/10.
            player.tell("&e${q.name} &7(${minOf(progress, need)}/$need)")
            player.tell("  &7${q.description}")
        }
        if (completed.isNotEmpty())
            player.tell("&7Completed: &a${completed.joinToString("&7, &a") { it.name }}")
        return true
    }
}
