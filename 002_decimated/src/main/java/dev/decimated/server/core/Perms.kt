/*
 * Keeps one boolean permission node per name, built on the first gather and reused after that, so
 * the nodes handed to the permission API are the ones has() checks. Names that were never gathered
 * fall back to operator level.
 */
package dev.decimated.server.core

import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.server.permission.PermissionAPI
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent
import net.neoforged.neoforge.server.permission.nodes.PermissionNode
import net.neoforged.neoforge.server.permission.nodes.PermissionResolver
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes

// Permission nodes ("decimated.admin" and the nodes the gameplay commands name), registered with
// NeoForge's permission API. Without a permissions mod, operators have them all.
object Perms {

    const val ADMIN: String = "decimated.admin"

    private const val OP_LEVEL = 2

    private val nodes = HashMap<String, PermissionNode<Boolean>>()

    fun gather(event: PermissionGatherEvent.Nodes) {
        // distinct() drops a command node name that repeats ADMIN or another command's, so each
        // name is added once.
        for (name in (listOf(ADMIN) + GameCommands.permissions()).distinct()) {
            event.addNodes(nodes.getOrPut(name) { node(name) })
        }
    }

    fun has(player: ServerPlayer, node: String): Boolean {
        // A node that was never gathered, or one asked about before gather ran, is checked as
        // operator level 2 instead.
        val registered = nodes[node] ?: return player.hasPermissions(OP_LEVEL)
        return PermissionAPI.getPermission(player, registered)
    }

    fun isAdmin(player: ServerPlayer): Boolean = has(player, ADMIN)

    // "decimated.admin" is node "admin" of "decimated".
    private fun node(name: String): PermissionNode<Boolean> = PermissionNode(
        name.substringBefore('.'),
        name.substringAfter('.'),
        PermissionTypes.BOOLEAN,
        PermissionResolver { player, _, _ -> player != null && player.hasPermissions(OP_LEVEL) },
    )
}
