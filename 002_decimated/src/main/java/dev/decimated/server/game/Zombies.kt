package dev.decimated.server.game

import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.level.GameType

/**
 * Shared notion of "this mob is a zombie to the game": a plain zombie or a
 * zombie villager.
 */
internal fun isZombie(entity: Entity): Boolean =
    entity.type == EntityType.ZOMBIE || entity.type == EntityType.ZOMBIE_VILLAGER

/**
 * Whether [player] may be chased / attacked right now: a survival- or adventure-mode
 * player standing outside a safe zone.
 */
fun targetable(player: ServerPlayer): Boolean {
    val mode = player.gameMode.gameModeForPlayer
    // Creative and spectator players are never chased.
    if (mode != GameType.SURVIVAL && mode != GameType.ADVENTURE) return false
    // Outside those modes, the player's current coordinates alone decide whether they are
    // targetable.
    return !SafeZones.isIn(player.level(), player.x, player.y, player.z)
}
