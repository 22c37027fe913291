package dev.decimated.server.core

import net.minecraft.server.level.ServerPlayer

// Sends an '&'-coded chat line to the player.
fun tell(player: ServerPlayer, text: String) {
    player.sendSystemMessage(Text.of(text))
}

/**
 * Has its own JVM name, because as an extension it would clash with tell(player, text).
 */
@JvmName("tellPlayer")
fun ServerPlayer.tell(text: String) = tell(this, text)
