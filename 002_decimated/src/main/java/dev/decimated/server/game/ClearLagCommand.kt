/*
 * Handles the clearlag command: no argument or "run" triggers an immediate cleanup credited to the
 * player's name or Console, "count" previews without removing anything, and "status" reports the
 * schedule. Any other word raises a CommandError, and tab completion offers the three actions only
 * for the first argument.
 */
package dev.decimated.server.game

import dev.decimated.server.core.CommandCtx
import dev.decimated.server.core.CommandError
import dev.decimated.server.core.GameCommand
import java.util.Locale

/** `/clearlag [run|count|status]` — run a cleanup now, preview it, or show the schedule. */
class ClearLagCommand : GameCommand("clearlag") {
  override val permission = "decimated.admin"
  override val usage = "/clearlag <run|count|status>"

  override fun run(ctx: CommandCtx): Boolean {
    // Locale.ROOT keeps the case-insensitive match independent of the server's locale.
    return when (val action = (ctx.arg(0) ?: "run").lowercase(Locale.ROOT)) {
      "status" -> {
        ctx.reply("&7${ClearLag.statusDescription()}")
        true
      }
      "run" -> {
        // Only the name given here is written to the log; players in the game see the broadcast
        // from ClearLag.run without it.
        val by = ctx.player?.playerName ?: "Console"
        ctx.reply("&aRemoved ${ClearLag.resultDescription(ClearLag.run(by))}.")
        true
      }
      "count" -> {
        ctx.reply("&7${ClearLag.countDescription()}")
        true
      }
      else -> throw CommandError("Use /clearlag <run|count|status>.")
    }
  }

  override fun tab(ctx: CommandCtx) = if (ctx.args.size == 1) listOf("run", "count", "status") else emptyList()
}
