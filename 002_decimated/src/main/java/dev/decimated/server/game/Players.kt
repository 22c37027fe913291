package dev.decimated.server.game

import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.Entity

import java.util.UUID

/** The path of this entity's type id, upper-cased. */
fun entityTypeName(entity: Entity): String =
    BuiltInRegistries.ENTITY_TYPE.getKey(entity.type).path.uppercase()

/** The server-side UUID of this player, as a string. */
val ServerPlayer.uuidString: String get() = this.stringUUID

/** This player's name. */
val ServerPlayer.playerName: String get() = this.gameProfile.name

/** A UUID from its string form. */
internal fun uuid(text: String): UUID = UUID.fromString(text)

/** Sends a notice to the player (see [Notices]). */
fun notice(player: ServerPlayer, text: String) = Notices.notice(player, text)
