/*
 * Keeps each player's prone state on the server. A client payload asks to lie down or stand, and
 * the handler checks `allowed` and records the result in the shared UUID set. It then calls
 * `apply` to force or clear the swimming pose. Each player tick re-applies the pose for players
 * still in the set, or stands them once `allowed` fails. Respawn, dimension change and logout also
 * remove the player. None of this happens until `register` is called with the mod bus.
 */
package dev.decimated.prone

import io.netty.buffer.ByteBuf
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.Pose
import net.minecraft.world.entity.player.Player
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.entity.player.PlayerEvent
import net.neoforged.neoforge.event.tick.PlayerTickEvent
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent

/**
 * Server-authoritative prone. The client requests it with [SetProne]; the server forces
 * [Pose.SWIMMING] while allowed and stands the player when dead, spectating, flying,
 * riding, gliding, in water or sleeping.
 */
object Prone {
    // thread-safe set of the players currently prone
    private val prone: MutableSet<UUID> = ConcurrentHashMap.newKeySet()

    /**
     * True only when no blocking state holds. For example, a living player standing in water gets
     * false, so a request to go prone there is recorded as standing.
     */
    fun allowed(player: Player): Boolean =
        player.isAlive && !player.isSpectator && !player.abilities.flying &&
            !player.isPassenger && !player.isFallFlying && !player.isInWater && !player.isSleeping

    // idempotent; only clears the forced pose if it is still the swimming pose set here
    fun apply(player: Player, down: Boolean) {
        if (down) {
            // Runs again on every tick for a prone player, so sprinting is cleared each tick as
            // well.
            player.forcedPose = Pose.SWIMMING
            player.isSprinting = false
        } else if (player.forcedPose == Pose.SWIMMING) {
            player.forcedPose = null
        }
    }

    data class SetProne(val prone: Boolean) : CustomPacketPayload {
        override fun type() = TYPE

        companion object {
            val TYPE = CustomPacketPayload.Type<SetProne>(
                ResourceLocation.fromNamespaceAndPath("decimated", "prone")
            )
            /**
             * The wire form is a single boolean field.
             */
            val CODEC: StreamCodec<ByteBuf, SetProne> = StreamCodec.composite(
                ByteBufCodecs.BOOL, SetProne::prone,
                ::SetProne
            )
        }
    }

    fun register(modBus: IEventBus) {
        // Registered under version "1" as client-to-server only.
        modBus.addListener(RegisterPayloadHandlersEvent::class.java) { event ->
            event.registrar("1").playToServer(SetProne.TYPE, SetProne.CODEC) { payload, ctx ->
                ctx.enqueueWork {
                    // Ignores any sender that is not a server player.
                    val player = ctx.player() as? ServerPlayer ?: return@enqueueWork
                    // A request to lie down while not allowed is handled as a request to stand, so
                    // the set and the pose always agree.
                    val down = payload.prone && allowed(player)
                    if (down) prone.add(player.uuid) else prone.remove(player.uuid)
                    apply(player, down)
                }
            }
        }

        // re-assert the pose each tick, standing the player once prone is no longer allowed
        NeoForge.EVENT_BUS.addListener(PlayerTickEvent.Pre::class.java) { event ->
            val player = event.entity as? ServerPlayer ?: return@addListener
            // Skips players not in the set, so forced poses set by other code are left alone.
            if (!prone.contains(player.uuid)) return@addListener
            if (allowed(player)) apply(player, true) else stand(player)
        }

        // These events drop the player from the set, so the client has to send a new request to
        // lie down again.
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerRespawnEvent::class.java) { stand(it.entity) }
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerChangedDimensionEvent::class.java) { stand(it.entity) }
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent::class.java) { stand(it.entity) }
    }

    private fun stand(player: Player) {
        prone.remove(player.uuid)
        apply(player, false)
    }
}
