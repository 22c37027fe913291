/*
 * Holds the running MinecraftServer handle, set only from inside this module, and wraps player
 * lookups, chat broadcasts and console commands around it. Each of those helpers checks ready
 * first, so before the handle is set it returns an empty list or null, or does nothing. level and
 * levelName translate between stored world names and dimension ids, so a name that levelName
 * produced resolves back through level.
 */
package dev.decimated.server.core

import java.util.UUID

import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.level.Level

// Access to the running server: players, levels, chat broadcasts and console commands.
internal object Server {

    lateinit var mc: MinecraftServer
        internal set

    /**
     * Reports whether the lateinit handle has been assigned yet.
     */
    val ready: Boolean get() = this::mc.isInitialized

    fun players(): List<ServerPlayer> = if (ready) mc.playerList.players.toList() else emptyList()
    fun player(uuid: UUID): ServerPlayer? = if (ready) mc.playerList.getPlayer(uuid) else null
    /**
     * An invalid UUID string gives null instead of an exception, because runCatching catches the
     * error from UUID.fromString.
     */
    fun player(uuid: String): ServerPlayer? = runCatching { player(UUID.fromString(uuid)) }.getOrNull()
    fun playerByName(name: String): ServerPlayer? = if (ready) mc.playerList.getPlayerByName(name) else null

    /**
     * Unlike the player helpers, this does not check ready, so reading it before mc is set throws;
     * level has the same precondition.
     */
    val overworld: ServerLevel get() = mc.overworld()

    fun level(name: String): ServerLevel? {
        // Accept the classic world folder names as well as dimension ids.
        val key = when (name) {
            "world" -> "minecraft:overworld"
            "world_nether" -> "minecraft:the_nether"
            "world_the_end" -> "minecraft:the_end"
            else -> name
        }
        // Matches the full namespaced id: "world_nether" is compared as "minecraft:the_nether",
        // while any other name is compared unchanged and gives null if no loaded level has that
        // id.
        return mc.allLevels.firstOrNull { it.dimension().location().toString() == key }
    }

    // The inverse of [level]: the name to store for the given level.
    fun levelName(level: Level): String = when (val key = level.dimension().location().toString()) {
        "minecraft:overworld" -> "world"
        "minecraft:the_nether" -> "world_nether"
        "minecraft:the_end" -> "world_the_end"
        else -> key
    }

    fun broadcast(message: String) {
        if (ready) mc.playerList.broadcastSystemMessage(Text.of(message), false)
    }

    fun console(command: String) {
        if (ready) mc.commands.performPrefixedCommand(mc.createCommandSourceStack(), command)
    }
}
