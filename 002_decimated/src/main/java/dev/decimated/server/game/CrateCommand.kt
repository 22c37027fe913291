/*
 * Forces an immediate supply crate drop through Crates.drop and replies to the sender, or fails
 * with a CommandError.
 */
package dev.decimated.server.game

import dev.decimated.server.core.CommandCtx
import dev.decimated.server.core.CommandError
import dev.decimated.server.core.GameCommand

class CrateCommand : GameCommand("crate") {
  override val permission = "decimated.admin"

  override fun run(ctx: CommandCtx): Boolean {
    // drop() returns false when no player is in the overworld, no spot is found in ten tries, or
    // the chest can't be placed.
    if (!Crates.drop()) throw CommandError("Couldn't find a spot. A player needs to be online in the overworld.")
    ctx.reply("&aCrate dropped.")
    return true
  }
}
