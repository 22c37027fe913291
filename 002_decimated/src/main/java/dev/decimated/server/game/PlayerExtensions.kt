package dev.decimated.server.game

import net.minecraft.server.level.ServerPlayer
import java.util.UUID

// The call forms of the player helpers in Players.kt.

fun ServerPlayer.getPlayerName(): String = playerName

/**
 * Has its own JVM name, because it would otherwise clash with the getPlayerName extension's
 * signature.
 */
@JvmName("playerNameOf")
fun getPlayerName(player: ServerPlayer): String = player.playerName

fun ServerPlayer.getUuidString(): String = uuidString

fun String.uuid(): UUID = uuid(this)

fun ServerPlayer.notice(text: String) = notice(this, text)
