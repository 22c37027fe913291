/*
 * Routes the first argument to LootChests and Backpacks calls and turns their results into chat
 * replies, with failures raised as CommandError messages. A missing or unknown subcommand returns
 * false, and every handled branch returns true. Placement reports back through a callback, so the
 * player is looked up again by UUID before replying, and nothing is sent if they are no longer
 * found. Tab completion suggests subcommand names first, then crate categories only after "place".
 */
package dev.decimated.server.game

import dev.decimated.server.core.CommandCtx
import dev.decimated.server.core.CommandError
import dev.decimated.server.core.GameCommand
import dev.decimated.server.core.Server
import dev.decimated.server.core.tell

/** Admin tool for loot crates: place, remove, refill, clean up and list them, and spawn backpacks. */
class LootChestCommand : GameCommand("lootchest") {
    override val permission = "decimated.admin"
    override val usage = "/lootchest <place <type> | backpack | remove | refill | cleanup [radius] | list | types>"
    override val requiresDatabase = true

    override fun run(ctx: CommandCtx): Boolean {
        val player = ctx.requirePlayer()
        // A missing first argument returns false, the same as an unrecognised subcommand.
        when (ctx.arg(0)?.lowercase() ?: return false) {
            "place" -> {
                val type = ctx.arg(1)?.lowercase() ?: throw CommandError("Usage: /lootchest place <${LootChests.categories().joinToString("|")}>")
                LootChests.place(player, type) { error ->
                    val p = Server.player(player.uuidString) ?: return@place
                    // A null error means the crate was placed; any other value is shown to the
                    // player in red.
                    if (error == null) p.tell("&aPlaced a $type loot crate.") else p.tell("&c$error")
                }
            }
            "backpack" -> {
                if (!Backpacks.spawnNear(player)) throw CommandError("No open ground found nearby. Try somewhere else.")
                ctx.reply("&aA backpack appeared somewhere 16 to 48 blocks from you.")
            }
            "refill" -> {
                val chest = LootChests.atLook(player) ?: throw CommandError("You're not looking at a loot crate.")
                val n = LootChests.refill(chest)
                ctx.reply("&aRefilled it with $n item stack(s).")
            }
            "remove" -> {
                val chest = LootChests.atLook(player) ?: throw CommandError("You're not looking at a loot crate.")
                LootChests.remove(chest)
                ctx.reply("&eRemoved the loot crate.")
            }
            "list" -> {
                val counts = LootChests.summary()
                // The backpack count below is still reported when no crates exist.
                if (counts.isEmpty()) ctx.reply("&7No loot crates placed yet.")
                counts.forEach { (type, n) -> ctx.reply("&e$type&7: $n") }
                ctx.reply("&7Backpacks on the ground right now: &e${Backpacks.count()}")
            }
            "types" -> ctx.reply("&7Loot crate types (from economy.json): &e${LootChests.categories().joinToString("&7, &e")}")
            "cleanup" -> {
                // Example: "500" is clamped to 256, "0.5" to 1, and a missing or non-numeric value
                // falls back to 64.
                val radius = ctx.arg(1)?.toDoubleOrNull()?.coerceIn(1.0, 256.0) ?: 64.0
                val (removed, refilled) = LootChests.cleanup(player, radius)
                // toInt() truncates, so a radius of 12.7 is reported as 12.
                ctx.reply("&eRemoved $removed unregistered crate(s), refreshed $refilled crate(s) within ${radius.toInt()} blocks.")
            }
            else -> return false
        }
        return true
    }

    override fun tab(ctx: CommandCtx): List<String> = when (ctx.args.size) {
        // Matches on the lowercased typed prefix; with nothing typed yet, all seven names are
        // offered.
        1 -> listOf("place", "remove", "refill", "cleanup", "list", "types", "backpack").filter { it.startsWith(ctx.arg(0)?.lowercase() ?: "") }
        // equals with ignoreCase true matches "PLACE" as well and returns false rather than
        // failing when the first argument is null.
        2 -> if (ctx.arg(0).equals("place", true)) LootChests.categories().filter { it.startsWith(ctx.arg(1)?.lowercase() ?: "") } else emptyList()
        else -> emptyList()
    }
}
