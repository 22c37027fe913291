/*
 * Shows a leaderboard by loading its rows through Db.async and replying with a ranked list; it
 * needs the database.
 */
package dev.decimated.server.game

import dev.decimated.server.core.CommandCtx
import dev.decimated.server.core.GameCommand
import dev.decimated.server.core.Util
import dev.decimated.server.db.Db

/** /top shows a leaderboard; with no argument, the zombies board. */
class TopCommand : GameCommand("top") {
    /**
     * Built from Leaderboards.categories when the object is created.
     */
    override val usage = "/top [${Leaderboards.categories.joinToString("|")}]"
    override val cooldownSeconds = 3
    override val requiresDatabase = true

    override fun run(ctx: CommandCtx): Boolean {
        // With no argument this shows "zombies"; an unknown name returns false and loads nothing.
        val category = Leaderboards.board(ctx.arg(0) ?: "zombies") ?: return false

        // The block loads the rows, and then prints the title and numbers them from 1, or prints
        // "Nobody yet." if there are none.
        Db.async("Loading the ${category.title} leaderboard",
            block = { Leaderboards.load(it, category) },
            then = { rows ->
                ctx.reply("&6&l${category.title}")
                if (rows.isEmpty()) ctx.reply("&7Nobody yet.")
                rows.forEachIndexed { i, row ->
                    ctx.reply("&e${i + 1}. &f${row.name} &7- &a${Util.formatNumber(row.value)}")
                }
            }
        )
        // Returns before the rows arrive.
        return true
    }

    override fun tab(ctx: CommandCtx) = when (ctx.args.size) {
        // Completes the first argument by prefix, ignoring case, so "Zo" matches "zombies".
        1 -> Leaderboards.categories.filter { it.startsWith(ctx.arg(0).orEmpty(), true) }
        else -> emptyList()
    }
}
