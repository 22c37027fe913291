package dev.decimated.server.game

import dev.decimated.server.core.Events
import dev.decimated.server.core.Log
import dev.decimated.server.core.Server
import net.minecraft.server.level.ServerPlayer
import net.neoforged.bus.api.EventPriority
import net.neoforged.fml.loading.FMLEnvironment
import net.neoforged.neoforge.event.entity.player.PlayerEvent

/**
 * Dev-only niceties, switched off in production.
 *
 * In dev: everyone who logs in is made an operator, so commands never need a manual `/op`.
 */
object DevServer {

    private val log = Log("DevServer")

    /** Turns the dev conveniences on, only while running from the development environment. */
    fun start() {
        // Returning before Events.on means no login listener exists at all in production.
        if (FMLEnvironment.production) return
        Events.on(PlayerEvent.PlayerLoggedInEvent::class.java, EventPriority.NORMAL, false) { e: PlayerEvent.PlayerLoggedInEvent ->
            val player = e.entity as? ServerPlayer ?: return@on
            val players = Server.mc.playerList
            // Only players who are not already operators are opped and logged, so repeat logins
            // stay quiet.
            if (!players.isOp(player.gameProfile)) {
                players.op(player.gameProfile)
                log.info("Made ${player.gameProfile.name} an operator (dev server)")
            }
        }
    }
}
