package dev.decimated.server.game

import dev.decimated.server.core.Events
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.event.level.ExplosionEvent

/** Explosions are loud: each one draws the zombies around it (see [Noise]). */
object Explosions {

    fun start() {
        Events.on<ExplosionEvent.Detonate> { e ->
            val level = e.level as? ServerLevel ?: return@on
            val at = e.explosion.center()
            // The player behind the explosion, such as the one who lit it, or null when there is
            // none or it isn't a player.
            Noise.make(e.explosion.indirectSourceEntity as? ServerPlayer, level, at.x, at.y, at.z, Noise.EXPLOSION, "An explosion")
        }
    }
}
