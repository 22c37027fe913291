/*
 * Acts as the facade scripts call into: it registers event handlers and commands, sends chat text
 * to a command source, one player or everyone, lists online players, loads classes by name and
 * writes tagged log lines.
 */
package dev.decimated.server

import com.caoccao.javet.values.reference.V8ValueFunction
import dev.decimated.Decimated
import net.minecraft.commands.CommandSourceStack
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer

object ScriptApi {
    fun on(event: String, fn: V8ValueFunction) {
        // With no runtime the handler is silently dropped.
        val rt = ServerScripts.runtime ?: return
        // Dotted event names also make ServerSide listen for that event.
        if (event.contains('.')) ServerSide.listenTo(event)
        rt.on(event, fn)
    }

    fun command(name: String, fn: V8ValueFunction) = ScriptCommands.add(name, 0, fn)

    fun command(name: String, permission: Int, fn: V8ValueFunction) = ScriptCommands.add(name, permission, fn)

    fun reply(source: CommandSourceStack, message: String) {
        source.sendSystemMessage(Component.literal(message))
    }

    fun tell(player: ServerPlayer, message: String) {
        player.sendSystemMessage(Component.literal(message))
    }

    fun broadcast(message: String) {
        ServerScripts.server.getPlayerList().broadcastSystemMessage(Component.literal(message), false)
    }

    /**
     * Copies the list, so scripts can alter it without touching the server's own.
     */
    fun players(): MutableList<ServerPlayer> = ArrayList(ServerScripts.server.getPlayerList().getPlayers())

    /**
     * Initializes the class using the mod's class loader.
     */
    fun type(className: String): Class<*> = Class.forName(className, true, Decimated::class.java.classLoader)

    fun log(message: Any?) {
        Decimated.LOG.info("[scripts] {}", message)
    }

    fun warn(message: Any?) {
        Decimated.LOG.warn("[scripts] {}", message)
    }

    fun error(message: Any?) {
        Decimated.LOG.error("[scripts] {}", message)
    }
}
