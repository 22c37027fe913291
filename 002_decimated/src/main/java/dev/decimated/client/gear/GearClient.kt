package dev.decimated.client.gear

import com.mojang.blaze3d.platform.InputConstants
import dev.decimated.gear.GearNetwork
import net.minecraft.client.KeyMapping
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.entity.player.PlayerRenderer
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.client.event.EntityRenderersEvent
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent
import net.neoforged.neoforge.client.settings.KeyConflictContext
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent
import net.neoforged.neoforge.network.PacketDistributor
import org.lwjgl.glfw.GLFW
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Consumer

/**
 * Client half of the worn gear: keeps the gear the server syncs for each entity, draws it on
 * players through [GearLayer], and sends the goggles key (N flips them down and up) and a left click on empty air.
 */
object GearClient {
    val GOGGLES = KeyMapping(
        "key.decimated.goggles", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_N, "key.categories.decimated"
    )

    /** Entity id -> its last synced plate, backpack and head gear. */
    private val worn = ConcurrentHashMap<Int, GearNetwork.GearSync>()

    fun worn(entityId: Int): GearNetwork.GearSync? = worn[entityId]

    fun register(modBus: IEventBus) {
        GearNetwork.gearSink = Consumer { worn[it.entityId] = it }

        modBus.addListener(RegisterKeyMappingsEvent::class.java) { it.register(GOGGLES) }
        modBus.addListener(EntityRenderersEvent.AddLayers::class.java) { event ->
            for (skin in event.skins) {
                val renderer = event.getSkin<PlayerRenderer>(skin) ?: continue
                renderer.addLayer(GearLayer(renderer))
            }
        }

        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post::class.java) { tick() }
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut::class.java) { worn.clear() }
        // the server never sees a left click on empty air (a gun's shot in Noise): send it there
        NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.LeftClickEmpty::class.java) {
            if (it.level.isClientSide) PacketDistributor.sendToServer(GearNetwork.LeftClickEmpty)
        }
    }

    private fun tick() {
        val mc = Minecraft.getInstance()
        while (GOGGLES.consumeClick()) {
            if (mc.player != null && mc.screen == null) PacketDistributor.sendToServer(GearNetwork.ToggleGoggles)
        }
    }
}
