/*
 * Implements the admin command "dadmin", with one subcommand chosen by the first argument. Tab
 * completion suggests words based on how many arguments have been typed so far. When a subcommand
 * fails, it throws CommandError with a message for the sender and does not return. The coins,
 * stats and quest subcommands first require Db.ready. Coins, stats and quest reset send their
 * replies from callbacks, so the reply may come after run has already returned. The list of item
 * ids is built once, and the item menu, give and tab completion all use it, so a slot number or
 * typed id always maps to the same entry.
 */
package dev.decimated.server.game

import dev.decimated.server.core.ButtonMenu
import dev.decimated.server.core.CommandCtx
import dev.decimated.server.core.CommandError
import dev.decimated.server.core.GameCommand
import dev.decimated.server.core.Log
import dev.decimated.server.core.Server
import dev.decimated.server.core.Util
import dev.decimated.server.core.icon
import dev.decimated.server.core.tell
import dev.decimated.server.db.Db
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.inventory.ClickType
import kotlin.math.ceil
import kotlin.math.roundToInt

class DAdminCommand : GameCommand("dadmin") {

    override val permission = "decimated.admin"

    /**
     * A snapshot of GameItems.ALL keys, taken when the command is built, so items added to ALL
     * later are not offered. Menu slot N holds itemIds[N], so the menu depends on this list
     * keeping its order.
     */
    private val itemIds = GameItems.ALL.keys.toList()

    /**
     * Receives a line for each coin change and each give, naming the command source.
     */
    private val adminLog = Log("Admin")

    /**
     * A null or blank name gives "Name a player."; a name that Server.playerByName cannot find
     * gives "<name> isn't online.". This method never returns null.
     */
    private fun onlinePlayer(name: String?): ServerPlayer =
        name?.takeIf { it.isNotBlank() }?.let { Server.playerByName(it) }
            ?: throw CommandError(if (name.isNullOrBlank()) "Name a player." else "$name isn't online.")

    /**
     * If the inventory cannot take the whole stack, whatever is left in the item is dropped at the
     * player's position. Nothing is dropped when the item ended up empty.
     */
    private fun give(player: ServerPlayer, id: String, amount: Int) {
        val item = GameItems.create(id, amount)
        if (!player.inventory.add(item) && !item.isEmpty) player.drop(item, false)
    }

    private fun openItemMenu(player: ServerPlayer) {
        // Clicks on slots beyond the end of itemIds do nothing because getOrNull returns null
        // there. A shift-click (QUICK_MOVE) gives 64, and any other click type gives 1.
        val menu = ButtonMenu(6, "&8Decimated items") { clicker, slot, clickType, _ ->
            val id = itemIds.getOrNull(slot) ?: return@ButtonMenu
            val amount = if (clickType == ClickType.QUICK_MOVE) 64 else 1
            give(clicker, id, amount)
            tell(clicker, "&aGave you $amount ${GameItems.displayName(id)}.")
        }
        // The icon index is the same as the list index, which the click handler relies on to look
        // up the id.
        itemIds.forEachIndexed { slot, id ->
            menu.set(
                slot,
                icon(GameItems.create(id), GameItems.displayName(id), "&7Click to receive one", "&7Shift-click for a stack"),
            )
        }
        menu.open(player)
    }

    /** A whole non-negative number, or a [CommandError] naming it. */
    private fun wholeNumber(text: String?, what: String): Int {
        val value = text?.toIntOrNull() ?: throw CommandError("$what must be a whole number.")
        if (value < 0) throw CommandError("$what must be 0 or more.")
        return value
    }

    /**
     * Does the same job as wholeNumber but returns a Long, so coin amounts above the Int range
     * parse. For example, "3000000000" is accepted here but would fail wholeNumber.
     */
    private fun wholeLong(text: String?, what: String): Long {
        val value = text?.toLongOrNull() ?: throw CommandError("$what must be a whole number.")
        if (value < 0L) throw CommandError("$what must be 0 or more.")
        return value
    }

    /**
     * ctx.args.size includes the word currently being typed. For example, "/dadmin give Al" has
     * size 2, so player names are suggested using "Al". The first-word list is returned without
     * filtering by prefix.
     */
    override fun tab(ctx: CommandCtx): List<String> = when (ctx.args.size) {
        1 -> listOf(
            "clearlag", "npc", "protector", "horde", "debug", "god", "heal", "thirst", "infect",
            "bleed", "breakleg", "items", "give", "stats", "perf", "coins", "quest",
        )
        2 -> when (ctx.arg(0)?.lowercase()) {
            "god", "infect", "thirst", "heal", "breakleg", "bleed", "give", "coins", "quest", "stats" -> Util.playerNames(ctx.arg(1) ?: "")
            "npc" -> Npcs.ids()
            "debug" -> listOf("on", "off")
            "clearlag" -> listOf("count")
            else -> emptyList()
        }
        // For thirst, 0..100 matches the range that run accepts. For give, ids are filtered by the
        // lowercased third word.
        3 -> when (ctx.arg(0)?.lowercase()) {
            "thirst" -> (0..100).map(Int::toString)
            "give" -> itemIds.filter { it.startsWith(ctx.arg(2)?.lowercase() ?: "") }
            "coins" -> listOf("set", "add", "take")
            "quest" -> listOf("start", "restart", "reset", "list")
            else -> emptyList()
        }
        4 -> when {
            // Quest ids are offered only after start, restart or reset, because list takes no
            // quest argument.
            ctx.arg(0)?.lowercase() == "quest" && ctx.arg(2)?.lowercase() in listOf("start", "restart", "reset") ->
                Quests.ids().filter { it.startsWith(ctx.arg(3) ?: "") }
            else -> emptyList()
        }
        else -> emptyList()
    }

    /**
     * The subcommand is matched case-insensitively. A missing first argument falls through to the
     * final error listing the subcommands. Every branch that finishes without throwing returns
     * true.
     */
    override fun run(ctx: CommandCtx): Boolean {
        when (ctx.arg(0)?.lowercase()) {
            "horde" -> {
                val targeted = Hordes.waveNow()
                // waveNow reports how many players it targeted, and zero is treated as a failure.
                if (targeted == 0) throw CommandError("No one is in survival in the overworld to send a wave at.")
                ctx.reply("&aSent a horde wave at $targeted player(s).")
            }

            "debug" -> {
                val mode = ctx.arg(1)?.lowercase()
                if (mode != "on" && mode != "off") throw CommandError("Use /dadmin debug <on|off>.")
                // This is a global flag on Log, shared by all loggers.
                Log.debug = mode == "on"
                ctx.reply("&aDebug logging $mode until the next reload.")
            }

            "protector" -> Npcs.spawn(ctx.requirePlayer(), "protector")

            "npc" -> {
                val player = ctx.requirePlayer()
                val npc = ctx.arg(1)
                    ?: throw CommandError("Usage: /dadmin npc <${Npcs.ids().joinToString("|")}>")
                Npcs.spawn(player, npc)
            }

            "clearlag" -> when (ctx.arg(1)?.lowercase()) {
                "count" -> ctx.reply("&7${ClearLag.countDescription()}")
                else -> {
                    // The console is recorded as "Console" because it has no player.
                    ClearLag.run(ctx.player?.playerName ?: "Console")
                    ctx.reply("&7${ClearLag.statusDescription()}")
                }
            }

            "god" -> {
                // A named player must be online. If no name is given, the sender is the target,
                // and from the console a name is required.
                val target = ctx.arg(1)?.let(::onlinePlayer)
                    ?: ctx.player
                    ?: throw CommandError("Console must name a player: /dadmin god <player>.")
                val on = GodMode.toggle(target)
                // Only switching god mode on restores health, sets food to 20, clears conditions
                // and cures infection. Switching it off changes nothing else.
                if (on) {
                    target.health = target.maxHealth
                    target.foodData.foodLevel = 20
                    Conditions.reset(target)
                    Infection.cure(target, false)
                }
                tell(target, "&7God mode ${if (on) "&aon" else "&coff"}.")
                // This is a reference check. When players toggle themselves, they get only the
                // tell, not a second confirmation.
                if (target !== ctx.player) {
                    ctx.reply("&aGod mode ${if (on) "on" else "off"} for ${target.playerName}.")
                }
            }

            "heal" -> {
                // Unlike god, heal always needs a name, even when a player runs it.
                val target = onlinePlayer(ctx.arg(1))
                target.health = target.maxHealth
                target.foodData.foodLevel = 20
                Conditions.reset(target)
                Infection.cure(target, false)
                tell(target, "&aAn admin patched you up.")
                ctx.reply("&aFully healed ${target.playerName}.")
            }

            "thirst" -> {
                val target = onlinePlayer(ctx.arg(1))
                val amount = wholeNumber(ctx.arg(2), "Thirst")
                // The accepted range is 0 to 100; 150 is rejected here and -5 by wholeNumber.
                if (amount > 100) throw CommandError("Thirst goes up to 100.")
                Conditions.setThirst(target, amount.toDouble())
                ctx.reply("&aSet ${target.playerName}'s thirst to $amount%.")
            }

            "infect" -> {
                val target = onlinePlayer(ctx.arg(1))
                // Refuses to infect a player who is already infected, instead of calling infect
                // again.
                if (Infection.isInfected(target.uuidString)) {
                    throw CommandError("${target.playerName} is already infected.")
                }
                Infection.infect(target)
                ctx.reply("&aInfected ${target.playerName}.")
            }

            "bleed" -> {
                val target = onlinePlayer(ctx.arg(1))
                Conditions.startBleeding(target)
                ctx.reply("&a${target.playerName} is bleeding.")
            }

            "breakleg" -> {
                val target = onlinePlayer(ctx.arg(1))
                Conditions.breakLeg(target)
                ctx.reply("&aBroke ${target.playerName}'s leg.")
            }

            "coins" -> {
                // The database check runs before the arguments are read, so while it is offline
                // even a malformed command gets this message.
                if (!Db.ready) throw CommandError("The database is offline. Try again in a moment.")
                val target = onlinePlayer(ctx.arg(1))
                val action = ctx.arg(2)?.lowercase()
                val amount = wholeLong(ctx.arg(3), "The amount")
                // Runs from the Profiles callbacks. It refreshes the target's PlayerStats, writes
                // the admin log, then replies.
                val reported = { message: String ->
                    PlayerStats.refresh(listOf(target.uuidString))
                    adminLog.info("${ctx.source.textName}: $message")
                    ctx.reply("&a$message")
                }
                when (action) {
                    "set" -> Profiles.setBalance(target.uuidString, amount) {
                        reported("Set ${Util.formatNumber(amount)} coins for ${target.playerName}.")
                    }
                    "add" -> if (amount == 0L) reported("Gave 0 coins to ${target.playerName}.") else
                        Profiles.addCoins(target.uuidString, amount) {
                            reported("Gave ${Util.formatNumber(amount)} coins to ${target.playerName}.")
                        }
                    "take" -> if (amount == 0L) reported("Took 0 coins from ${target.playerName}.") else
                        Profiles.addCoins(target.uuidString, -amount) {
                            reported("Took ${Util.formatNumber(amount)} coins from ${target.playerName}.")
                        }
                    else -> throw CommandError("Use /dadmin coins <player> <set|add|take> <amount>.")
                }
            }

            "give" -> {
                val target = onlinePlayer(ctx.arg(1))
                // Lowercased so that typed ids match the entries in itemIds.
                val id = ctx.arg(2)?.lowercase()
                    ?: throw CommandError("Name a special item: ${itemIds.joinToString(", ")}")
                if (!GameItems.isSpecial(id)) {
                    throw CommandError("Unknown special item. Choose from: ${itemIds.joinToString(", ")}")
                }
                // With no amount the default is 1. An amount of 0 passes wholeNumber but fails the
                // 1..64 check, and so does 65.
                val amount = ctx.arg(3)?.let { wholeNumber(it, "The amount") } ?: 1
                if (amount !in 1..64) throw CommandError("Give between 1 and 64.")
                give(target, id, amount)
                // Logged only after give has run, so rejected input never reaches the log.
                adminLog.info("${ctx.source.textName} gave ${target.playerName} $amount $id")
                ctx.reply("&aGave ${target.playerName} $amount ${GameItems.displayName(id)}.")
            }

            "items" -> openItemMenu(ctx.requirePlayer())

            "stats" -> {
                if (!Db.ready) throw CommandError("The database is offline. Try again in a moment.")
                val target = onlinePlayer(ctx.arg(1))
                // The lookup runs in Db.async and returns a pair of balance and kills. A missing
                // balance is shown as 0, and a missing kill count becomes 0 inside the lookup.
                val uuid = target.uuidString
                // Balance and kill count are loaded from the database, then reported.
                Db.async("Loading admin stats", { db ->
                    Profiles.balances(db, listOf(uuid))[uuid] to (Killboard.countKills(db, listOf(uuid))[uuid] ?: 0)
                }) { (balance, kills) ->
                    val clan = Clans.of(uuid)
                    ctx.reply("&6&l${target.playerName}")
                    ctx.reply(
                        "&7Coins: &a${Util.formatNumber(balance ?: 0L)}  &7Kills: &f${Util.formatNumber(kills)}  &7Level: &b${target.experienceLevel}",
                    )
                    // Health is rounded up, so 19.2 shows as 20. Thirst is rounded to the nearest
                    // whole percent.
                    ctx.reply(
                        "&7Health: &c${ceil(target.health).toInt()}/${target.maxHealth}  &7Thirst: &b${Conditions.thirst(uuid).roundToInt()}%",
                    )
                    ctx.reply(Conditions.statusLine(uuid))
                    ctx.reply("&7Clan: ${clan?.let { "&b${it.tag} &f${it.name}" } ?: "&8none"}")
                }
            }

            "perf" -> Performance.report().forEach(ctx::reply)

            "quest" -> {
                if (!Db.ready) throw CommandError("The database is offline. Try again in a moment.")
                val target = onlinePlayer(ctx.arg(1))
                val sub = ctx.arg(2)?.lowercase()
                    ?: throw CommandError("Use /dadmin quest <player> <start|restart|reset|list> [quest].")
                val id = ctx.arg(3)
                when (sub) {
                    "list" -> {
                        // The board value itself is unused; it only acts as a gate. A null board
                        // means the player's quests have not loaded yet.
                        Quests.board(target.uuidString) ?: throw CommandError("${target.playerName}'s quests are still loading.")
                        ctx.reply("&6${target.playerName}'s quests")
                        Quests.active(target.uuidString).forEach { active ->
                            ctx.reply("&e${active.quest.id} &7${active.progress}/${active.quest.objective.amount}")
                        }
                        // When the completed list is empty, "none" is shown instead.
                        ctx.reply(
                            "&7Completed: &a${Quests.completed(target.uuidString).joinToString(", ") { it.id }.ifEmpty { "none" }}",
                        )
                    }
                    "start" -> {
                        val quest = id ?: throw CommandError("Name a quest: ${Quests.ids().joinToString(", ")}")
                        // An unknown id is rejected here, so a false from start can only mean the
                        // quest is already active.
                        if (Quests.get(quest) == null) {
                            throw CommandError("Unknown quest. Choose from: ${Quests.ids().joinToString(", ")}")
                        }
                        if (!Quests.start(target, quest)) {
                            throw CommandError("${target.playerName} already has that quest.")
                        }
                        ctx.reply("&aStarted \"$quest\" for ${target.playerName}.")
                    }
                    "restart" -> {
                        val quest = id ?: throw CommandError("Name a quest: ${Quests.ids().joinToString(", ")}")
                        // A false from restart is reported as an unknown quest, because restart
                        // has no check of its own here.
                        if (!Quests.restart(target, quest)) {
                            throw CommandError("Unknown quest. Choose from: ${Quests.ids().joinToString(", ")}")
                        }
                        ctx.reply("&aRestarted \"$quest\" for ${target.playerName}.")
                    }
                    "reset" -> {
                        // Without a quest id, every quest is reset.
                        if (id != null && Quests.get(id) == null) {
                            throw CommandError("Unknown quest. Choose from: ${Quests.ids().joinToString(", ")}")
                        }
                        // The reply waits for the callback, so it is sent only after the reset has
                        // finished.
                        Quests.reset(target, id) {
                            val what = id?.let { "\"$it\"" } ?: "all quests"
                            ctx.reply("&aReset $what for ${target.playerName}.")
                        }
                    }
                    else -> throw CommandError("Use /dadmin quest <player> <start|restart|reset|list> [quest].")
                }
            }

            else -> throw CommandError(
                "Ported subcommands: clearlag, npc, protector, horde, debug, god, heal, thirst, " +
                    "infect, bleed, breakleg, items, give, stats, perf, coins, quest.",
            )
        }
        // Failures never reach this line, since each one throws CommandError.
        return true
    }
}
