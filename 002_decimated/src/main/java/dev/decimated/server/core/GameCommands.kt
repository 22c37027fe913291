/*
 * Collects gameplay commands, turns each one into Brigadier nodes, and guards every run and
 * completion. add must be called before register, since register only walks the commands present
 * at that moment. A run passes the database check, then the per-player cooldown check, then the
 * command's own run, in that order. Every outcome becomes a reply and a Brigadier result of 1 or 0
 * instead of a thrown exception.
 */
package dev.decimated.server.core

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.suggestion.Suggestions
import com.mojang.brigadier.suggestion.SuggestionsBuilder
import dev.decimated.server.db.Db
import java.util.concurrent.CompletableFuture
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands

// The gameplay commands and their Brigadier nodes: `/<name>` and `/<name> <args...>` for the
// name and every alias, with permission, database, cooldown and usage handling.
object GameCommands {

    private val log = Log("Commands")

    private val commands = ArrayList<GameCommand>()

    /**
     * One store serves all commands, keyed by command name and player UUID, so an alias shares its
     * command's cooldown.
     */
    private val cooldowns = Cooldowns()

    fun add(vararg commands: GameCommand) {
        this.commands.addAll(commands)
    }

    // The permission nodes the commands ask for.
    internal fun permissions(): List<String> = commands.mapNotNull { it.permission }

    fun register(dispatcher: CommandDispatcher<CommandSourceStack>) {
        for (command in commands) {
            // Each label gets its own full node tree, and all of them point at the same command
            // object.
            for (label in listOf(command.name) + command.aliases) {
                dispatcher.register(
                    Commands.literal(label)
                        .requires { source -> allowed(command, source) }
                        .executes { ctx -> execute(command, ctx.source, "") }
                        .then(
                            Commands.argument("args", StringArgumentType.greedyString())
                                .suggests { ctx, builder -> suggest(command, ctx.source, builder) }
                                .executes { ctx -> execute(command, ctx.source, StringArgumentType.getString(ctx, "args")) }
                        )
                )
            }
        }
    }

    // Players need the command's permission; the console and command blocks don't.
    private fun allowed(command: GameCommand, source: CommandSourceStack): Boolean {
        val node = command.permission ?: return true
        // This is called from requires, so a player without the node can neither run the command
        // nor see it.
        val player = source.player ?: return true
        return Perms.has(player, node)
    }

    private fun execute(command: GameCommand, source: CommandSourceStack, input: String): Int {
        val ctx = CommandCtx(source, input, completing = false)
        return try {
            if (command.requiresDatabase && !Db.ready) throw CommandError("The database is offline. Try again in a moment.")
            // The key is null for non-player senders or when the cooldown is 0; otherwise it looks
            // like kit:<uuid>.
            val key = source.player?.takeIf { command.cooldownSeconds > 0 }?.let { "${command.name}:${it.stringUUID}" }
            if (key != null) {
                val left = cooldowns.remaining(key)
                if (left > 0) throw CommandError("Wait ${Time.formatDuration(left)} before using /${command.name} again.")
            }
            if (!command.run(ctx)) {
                ctx.reply("&cUsage: ${command.usage}")
                0
            } else {
                // The cooldown starts only after a successful run, so usage errors and
                // CommandErrors cost nothing; a cooldown of 30 seconds becomes 30000 ms.
                if (key != null) cooldowns.start(key, command.cooldownSeconds * 1000L)
                1
            }
        } catch (e: CommandError) {
            ctx.reply("&c${e.message}")
            0
        } catch (e: Exception) {
            log.error("/${command.name} failed", e)
            ctx.reply("&cSomething went wrong running that command.")
            0
        }
    }

    // The command's completions that start with the word being typed, placed over that word.
    private fun suggest(command: GameCommand, source: CommandSourceStack, builder: SuggestionsBuilder): CompletableFuture<Suggestions> {
        val input = builder.remaining
        val ctx = CommandCtx(source, input, completing = true)
        // This list is never empty here. While completing, empty or space-ending input adds an
        // empty word, and any other input contains at least one non-empty word.
        val last = ctx.args.last()
        // The offset points at the last word. For input "give ap" it is start plus 7 minus 2, so
        // the chosen option replaces "ap".
        val word = builder.createOffset(builder.start + input.length - last.length)
        val options = try {
            command.tab(ctx)
        } catch (e: Exception) {
            log.error("Completing /${command.name} failed", e)
            emptyList()
        }
        for (option in options) if (option.startsWith(last, ignoreCase = true)) word.suggest(option)
        return word.buildFuture()
    }
}
