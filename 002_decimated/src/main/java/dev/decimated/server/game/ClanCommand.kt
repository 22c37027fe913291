/*
 * Handles every `/clan` subcommand, reading the subcommand and up to two arguments positionally
 * and handing the clan work to `Clans`. The outcome is reported to the player through callbacks or
 * return values. Usage problems, offline targets and missing clans are raised as `CommandError`
 * rather than returned. Tab completion suggests subcommands, online player names, clan names or
 * members of the sender's own clan, depending on which argument is being typed.
 */
package dev.decimated.server.game

import dev.decimated.server.core.CommandCtx
import dev.decimated.server.core.CommandError
import dev.decimated.server.core.PlayerCommand
import dev.decimated.server.core.Server
import dev.decimated.server.core.Util
import dev.decimated.server.core.tell

import net.minecraft.server.level.ServerPlayer

/** `/clan` — create a clan, invite players, accept invites, and manage membership. */
class ClanCommand : PlayerCommand("clan") {
    override val requiresDatabase = true

    /**
     * Offered unfiltered as the first-argument tab completions, so this list should stay in step
     * with the branches of `run`.
     */
    private val subcommands = listOf("create", "invite", "accept", "info", "list", "leave", "kick", "transfer", "disband")

    private val help = listOf(
        "&6&lClan commands",
        "&e/clan create <name> <tag> &7- found a clan",
        "&e/clan invite <player> &7- invite someone (owner)",
        "&e/clan accept &7- join the clan that invited you",
        "&e/clan info [clan] &7- members and owner",
        "&e/clan list &7- every clan",
        "&e/clan leave &7- leave your clan",
        "&e/clan kick <player> &7- remove a member (owner)",
        "&e/clan transfer <player> &7- hand over ownership (owner)",
        "&e/clan disband &7- delete your clan (owner)",
        "&e/cc <message> &7- talk to your clan",
    )

    /**
     * A missing or unrecognised first argument falls through to the help text, and the method
     * returns true whichever branch runs.
     */
    override fun run(player: ServerPlayer, ctx: CommandCtx): Boolean {
        val first = ctx.arg(1)
        val second = ctx.arg(2)
        when (ctx.arg(0)?.lowercase()) {
            "create" -> if (first != null && second != null) {
                // Name and tag go to `Clans` as typed; the callback receives the founded clan for
                // the confirmation.
                Clans.create(player, first, second) { clan ->
                    tell(player, "&aFounded &f${clan.name} &8[&b${clan.tag}&8]&a. Invite people with /clan invite.")
                }
            } else throw CommandError("Usage: /clan create <name> <tag>")

            "invite" -> {
                // A missing name and an offline name give the same error, because both leave the
                // target null.
                val target = first?.let { Server.playerByName(it) }
                    ?: throw CommandError("That player isn't online.")
                // The clan returned here supplies the name and tag for both players' messages.
                val clan = Clans.invite(player, target)
                tell(player, "&aInvited ${target.playerName}. The invite lasts 5 minutes.")
                tell(target, "&b${player.playerName} &ainvited you to &f${clan.name} &8[&b${clan.tag}&8]&a. " +
                        "Type &e/clan accept&a to join.")
            }

            "accept" -> Clans.accept(player) { clan ->
                tell(player, "&aYou joined ${clan.name}.")
            }

            "info" -> {
                // With an argument this looks up a clan by name, otherwise the sender's own clan.
                // The error text is chosen on the same condition.
                val clan = (if (first != null) Clans.find(first)
                else Clans.of(player.uuidString))
                    ?: throw CommandError(if (first != null) "There's no clan called $first." else "You're not in a clan.")
                // Shows "?" when no member's uuid matches the owner's.
                val ownerName = clan.members.firstOrNull { it.uuid == clan.ownerUuid }?.name ?: "?"
                // Built once so each roster entry is a set lookup; online members show green, the
                // rest grey.
                val online = Server.players().map { it.uuidString }.toSet()
                val roster = clan.members.joinToString("&8, ") {
                    (if (it.uuid in online) "&a" else "&7") + it.name
                }
                tell(player, "&6&l${clan.name} &8[&b${clan.tag}&8]")
                tell(player, "&7Owner: &f$ownerName")
                // The 8 is fixed text, not read from the clan.
                tell(player, "&7Members (${clan.members.size}/8): $roster")
            }

            "list" -> {
                val all = Clans.list()
                // On an empty list only the hint prints, since the loop below has nothing to show.
                if (all.isEmpty()) tell(player, "&7There are no clans yet. Start one with /clan create.")
                for (clan in all) {
                    tell(player, "&8[&b${clan.tag}&8] &f${clan.name} &7- ${clan.members.size} member(s)")
                }
            }

            "leave" -> Clans.leave(player) { clan, disbanded ->
                tell(player, if (disbanded) "&eYou were the last member, so ${clan.name} was disbanded."
                else "&eYou left ${clan.name}.")
            }

            "kick" -> if (first != null) {
                // Takes the member's name as typed; the callback receives the removed member.
                Clans.kick(player, first) { member ->
                    tell(player, "&eKicked ${member.name}.")
                }
            } else throw CommandError("Usage: /clan kick <player>")

            "transfer" -> if (first != null) {
                Clans.transfer(player, first) { member ->
                    tell(player, "&a${member.name} now owns the clan.")
                }
            } else throw CommandError("Usage: /clan transfer <player>")

            "disband" -> Clans.disband(player) { clan ->
                tell(player, "&cDisbanded ${clan.name}.")
            }

            else -> help.forEach { tell(player, it) }
        }
        return true
    }

    override fun tab(ctx: CommandCtx): List<String> = when (ctx.args.size) {
        1 -> subcommands
        // For kick and transfer, the suggestions are empty when there is no player or the sender
        // has no clan.
        2 -> when (ctx.args[0].lowercase()) {
            "invite" -> Util.playerNames()
            "kick", "transfer" -> ctx.player?.let { Clans.of(it.uuidString) }
                ?.members?.map { it.name } ?: emptyList()
            "info" -> Clans.list().map { it.name }
            else -> emptyList()
        }
        else -> emptyList()
    }
}
