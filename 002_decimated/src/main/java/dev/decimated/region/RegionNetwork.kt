/*
 * Defines a server-to-client payload holding three strings. On receipt, the handler passes it to
 * whatever consumer `sink` currently holds. The codec encodes name up to 64 characters, and site
 * and address up to 256 each, in that order.
 */
package dev.decimated.region

import io.netty.buffer.ByteBuf
import java.util.function.Consumer
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent

/** Server -> client push of region info, handed to [sink] when one is set. */
object RegionNetwork {
    data class RegionInfo(val name: String, val site: String, val address: String) : CustomPacketPayload {
        override fun type(): CustomPacketPayload.Type<RegionInfo> = TYPE

        companion object {
            val TYPE = CustomPacketPayload.Type<RegionInfo>(
                ResourceLocation.fromNamespaceAndPath("decimated", "region")
            )
            val CODEC: StreamCodec<ByteBuf, RegionInfo> = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(64), RegionInfo::name,
                ByteBufCodecs.stringUtf8(256), RegionInfo::site,
                ByteBufCodecs.stringUtf8(256), RegionInfo::address,
                ::RegionInfo
            )
        }
    }

    /**
     * Volatile, so a consumer set from another thread is visible when the queued handler reads it.
     * If `sink` is null when a packet arrives, the payload is dropped.
     */
    @Volatile
    var sink: Consumer<RegionInfo>? = null

    fun register(modBus: IEventBus) {
        // Registered under version "1" as client-bound only. `enqueueWork` moves the call to
        // `sink` off the network thread onto the game thread.
        modBus.addListener(RegisterPayloadHandlersEvent::class.java) { event ->
            event.registrar("1").playToClient(RegionInfo.TYPE, RegionInfo.CODEC) { payload, ctx ->
                ctx.enqueueWork { sink?.accept(payload) }
            }
        }
    }
}
