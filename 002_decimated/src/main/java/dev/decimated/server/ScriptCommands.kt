/*
 * Keeps a registry of chat commands backed by V8 script functions and mirrors them into the
 * server's Brigadier dispatcher, next to a `/decimated` admin tree with reload, status and a
 * MongoDB-to-PostgreSQL migration. register stores the dispatcher, resets the node set and re-adds
 * a root literal for each registry key, so it must run for each new dispatcher before script
 * commands can be used. add stores a cloned function and sends the tree to online players when the
 * root literal is new. clear closes and drops the entries but leaves their nodes in place. The
 * node lambdas look the registry up on every check and run, so a replaced function takes effect
 * without re-registering.
 */
package dev.decimated.server

import com.caoccao.javet.values.reference.V8ValueFunction
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.context.CommandContext
import dev.decimated.Decimated
import dev.decimated.server.core.Perms
import dev.decimated.server.db.Db
import dev.decimated.server.db.MongoImport
import dev.decimated.server.game.Game
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.network.chat.Component
import net.neoforged.fml.loading.FMLEnvironment
import java.util.concurrent.ConcurrentHashMap

object ScriptCommands {

    /**
     * Pairs the permission level checked by the node's requires with a cloned function handle,
     * which is closed when the entry is replaced or cleared.
     */
    private class Entry(val permission: Int, val fn: V8ValueFunction)

    /**
     * Keyed by the lowercased name without a leading slash.
     */
    private val commands = ConcurrentHashMap<String, Entry>()
    private val nodes = HashSet<String>()            // root literals already in the dispatcher
    /**
     * Null until register runs, and addNode does nothing without it. A command added earlier is
     * only stored, and register later adds its node.
     */
    private var dispatcher: CommandDispatcher<CommandSourceStack>? = null

    /** Register the `/decimated` admin tree, then re-add a node for every known script command. */
    fun register(dispatcher: CommandDispatcher<CommandSourceStack>) {
        this.dispatcher = dispatcher
        // The new dispatcher holds none of the old literals, so without this reset addNode would
        // skip every existing name.
        nodes.clear()

        dispatcher.register(
            Commands.literal("decimated")
                .requires { it.hasPermission(3) || (it.player?.let { p -> Perms.has(p, Perms.ADMIN) } ?: false) }
                .then(
                    Commands.literal("reload").executes { ctx ->
                        // Only a dedicated server reloads economy.json and quests.json.
                        val gameErr = if (FMLEnvironment.dist.isDedicatedServer) Game.reloadConfigs() else null
                        val scriptErr = ServerScripts.reload()
                        // When both reloads fail, only the game error is shown, prefixed with
                        // "economy.json / quests.json: ".
                        val err = gameErr?.let { "economy.json / quests.json: $it" } ?: scriptErr?.let { "scripts: $it" }
                        ctx.source.sendSystemMessage(
                            Component.literal(
                                if (err == null) "§aReloaded economy.json, quests.json and the extra scripts."
                                else "§cReload failed: $err"
                            )
                        )
                        if (err == null) 1 else 0
                    }
                )
                .then(
                    Commands.literal("status").executes { ctx ->
                        val scripts = if (ServerScripts.runtime != null) "§arunning"
                        else "§cnot running" + (ServerScripts.lastError?.let { " ($it)" } ?: "")
                        val db = if (Db.ready) "§aconnected" else "§cnot connected"
                        ctx.source.sendSystemMessage(
                            Component.literal("§7Scripts: $scripts §8· §7Database: $db §8· §7Commands: §f${commands.size}")
                        )
                        1
                    }
                )
                .then(
                    Commands.literal("migrate").executes { ctx ->
                        val source = ctx.source
                        if (!Db.ready) {
                            source.sendSystemMessage(Component.literal("§cPostgreSQL isn't connected."))
                            return@executes 0
                        }
                        source.sendSystemMessage(Component.literal("§7Copying the MongoDB data into PostgreSQL..."))
                        val mongo = ServerConfig.load().mongoUri
                        // The import runs on the database worker thread so the server thread isn't
                        // blocked while it copies.
                        Db.worker.execute {
                            val text = try {
                                val r = MongoImport.run(mongo)
                                val copied = r.counts.entries.joinToString("§7, ") {
                                    "§f${it.value} §7${it.key}"
                                }
                                val failed = if (r.failures.isEmpty()) ""
                                    else " §cFailed: " + r.failures.entries.joinToString(", ") {
                                        "${it.key} (${it.value})"
                                    }
                                "§aCopied $copied§a.$failed §7Restart the server to load it."
                            } catch (e: Exception) {
                                "§cThe migration failed: ${e.message}"
                            }
                            // The result message is sent back on the server thread rather than
                            // from the worker thread.
                            source.server.execute {
                                source.sendSystemMessage(Component.literal(text))
                            }
                        }
                        1
                    }
                )
        )

        // Restores nodes for commands that were added before this dispatcher existed.
        commands.keys.forEach(::addNode)
    }

    /** Add or replace a command. Resends the command tree if it's new. */
    fun add(name: String, permission: Int, fn: V8ValueFunction) {
        // For example, "/Foo" and "foo" map to the same key, "foo".
        val key = name.lowercase().removePrefix("/")
        // The registry keeps its own clone, separate from the caller's handle. A replaced handle
        // is closed, and any failure while closing it is ignored.
        val prev = commands.put(key, Entry(permission, fn.toClone()))
        prev?.let { runCatching { it.fn.close() } }
        if (addNode(key)) resend()
    }

    /** Drop every registered command. */
    fun clear() {
        commands.values.forEach { runCatching { it.fn.close() } }
        commands.clear()
        // Nodes stay in the dispatcher; with no registry entry they deny access and do nothing.
    }

    /** Add a `<name> [args...]` tree. @return true if a new root literal was added. */
    private fun addNode(name: String): Boolean {
        val disp = dispatcher ?: return false
        // A duplicate name returns false here, so replacing a command neither registers the node
        // again nor resends the tree.
        if (!nodes.add(name)) return false
        disp.register(
            Commands.literal(name)
                .requires { src -> commands[name]?.let { src.hasPermission(it.permission) } ?: false }
                .executes { ctx -> run(name, ctx, "") }
                .then(
                    Commands.argument("args", StringArgumentType.greedyString())
                        .executes { ctx -> run(name, ctx, StringArgumentType.getString(ctx, "args")) }
                )
        )
        return true
    }

    private fun run(name: String, ctx: CommandContext<CommandSourceStack>, args: String): Int {
        val entry = commands[name] ?: return 0 // no longer registered
        return try {
            // Called with a null receiver, the command source and the raw argument text, which is
            // empty when no arguments were typed.
            entry.fn.callVoid(null, ctx.source, args)
            1
        } catch (t: Throwable) {
            // Only the message is logged, and the player gets a generic failure message.
            Decimated.LOG.warn("[Decimated] /{} failed: {}", name, t.message)
            ctx.source.sendFailure(Component.literal("Something went wrong running that command."))
            0
        }
    }

    /** Push the updated command tree to every online player. */
    private fun resend() {
        // If reading the server throws or gives null, no tree is sent.
        val server = runCatching { ServerScripts.server }.getOrNull() ?: return
        server.playerList.players.forEach { server.commands.sendCommands(it) }
    }
}
