/*
 * Runs the shop command by opening page zero of the shop menu for the calling player, then reports
 * success.
 */
package dev.decimated.server.game

import dev.decimated.server.core.CommandCtx
import dev.decimated.server.core.GameCommand

/** `/shop` — opens the shop menu. */
class ShopCommand : GameCommand("shop") {

    /**
     * Opening the shop reads the player's coin balance from the database before the menu appears.
     */
    override val requiresDatabase = true
    override fun run(ctx: CommandCtx): Boolean {
        Shop.open(ctx.requirePlayer())
        return true
    }
}
