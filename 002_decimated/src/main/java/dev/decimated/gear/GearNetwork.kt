package dev.decimated.gear

import io.netty.buffer.ByteBuf
import net.minecraft.ChatFormatting
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.server.level.ServerPlayer
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.world.SimpleMenuProvider
import net.minecraft.world.entity.Entity
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent
import java.util.function.Consumer

/**
 * Gear networking: serverbound actions (backpack open, goggles toggle,
 * a left click on empty air)
 * and the gear-sync broadcast that keeps clients' per-entity [Gear]
 * storage current.
 */
object GearNetwork {

    /**
     * Client-side receiver for [GearSync] payloads; nothing is delivered
     * while it is unset.
     */
    @Volatile
    var gearSink: Consumer<GearSync>? = null

    fun register(event: RegisterPayloadHandlersEvent) {
        val registrar = event.registrar("1")

        registrar.playToServer(OpenBackpack.TYPE, OpenBackpack.CODEC) { _, ctx ->
            ctx.enqueueWork {
                (ctx.player() as? ServerPlayer)?.let(::openBackpack)
            }
        }
        registrar.playToServer(ToggleGoggles.TYPE, ToggleGoggles.CODEC) { _, ctx ->
            ctx.enqueueWork {
                (ctx.player() as? ServerPlayer)?.let(::toggleGoggles)
            }
        }
        // Only the client sees a left click on empty air; the server posts it for the sender.
        registrar.playToServer(LeftClickEmpty.TYPE, LeftClickEmpty.CODEC) { _, ctx ->
            ctx.enqueueWork {
                (ctx.player() as? ServerPlayer)?.let { NeoForge.EVENT_BUS.post(PlayerInteractEvent.LeftClickEmpty(it)) }
            }
        }

        registrar.playToClient(GearSync.TYPE, GearSync.CODEC) { msg, ctx ->
            ctx.enqueueWork { gearSink?.accept(msg) }
        }
    }

    fun openBackpack(player: ServerPlayer) {
        val backpack = GearContent.gear(player).backpack()
        if (backpack.isEmpty) {
            player.displayClientMessage(Component.literal("You're not wearing a backpack."), true)
            return
        }
        player.openMenu(SimpleMenuProvider(
            { id, inv, _ -> BackpackMenu.forWorn(id, inv) },
            backpack.hoverName))
    }

    fun toggleGoggles(player: ServerPlayer) {
        val gear = GearContent.gear(player)
        val goggles = gear.head()
        if (goggles.item !is GogglesItem) {
            player.displayClientMessage(Component.literal("You're not wearing goggles."), true)
            return
        }
        val lifting = !GogglesItem.isDown(goggles)
        if (lifting && GogglesItem.charge(goggles) <= 0) {
            // flat battery: eat one coal (real) or charcoal (half a
            // charge — the scavenged, sketchy kind) from the
            // inventory to power the next flip. Creative skips the cost.
            val inv = player.inventory
            val slot = (0 until inv.containerSize).firstOrNull { inv.getItem(it).`is`(Items.COAL) }
                ?: (0 until inv.containerSize).firstOrNull { inv.getItem(it).`is`(Items.CHARCOAL) }
            if (slot == null) {
                player.displayClientMessage(
                    Component.literal("The battery is flat. You need a Battery.").withStyle(ChatFormatting.RED), true)
                return
            }
            val scavenged = inv.getItem(slot).`is`(Items.CHARCOAL)
            if (!player.getAbilities().instabuild) inv.removeItem(slot, 1)
            goggles.damageValue = if (scavenged) goggles.maxDamage / 2 else 0
            player.displayClientMessage(Component.literal(
                if (scavenged) "Put in a scavenged battery (half charged)." else "Put in a new battery."), true)
        }
        goggles.set(GearContent.GOGGLES_DOWN.get(), lifting)
        gear.setStackInSlot(Gear.HEAD, goggles)
        val sound = if (lifting) SoundEvents.SPYGLASS_USE else SoundEvents.SPYGLASS_STOP_USING
        player.level().playSound(null, player.x, player.eyeY, player.z, sound,
            SoundSource.PLAYERS, 1.0f, if (lifting) 0.8f else 0.7f)
    }

    // --- broadcast ---

    /** Server → client: one entity's gear (plate, backpack, head). */
    data class GearSync(val entityId: Int, val plate: ItemStack, val backpack: ItemStack, val head: ItemStack)
        : CustomPacketPayload {
        override fun type() = TYPE
        companion object {
            val TYPE = CustomPacketPayload.Type<GearSync>(GearContent.id("gear_sync"))
            val CODEC: StreamCodec<RegistryFriendlyByteBuf, GearSync> = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, GearSync::entityId,
                ItemStack.OPTIONAL_STREAM_CODEC, GearSync::plate,
                ItemStack.OPTIONAL_STREAM_CODEC, GearSync::backpack,
                ItemStack.OPTIONAL_STREAM_CODEC, GearSync::head,
                ::GearSync)
        }
    }

    /** Snapshot of the entity's worn gear, with copied stacks. */
    private fun sync(player: Entity): GearSync {
        val g = GearContent.gear(player)
        return GearSync(player.id, g.plate().copy(), g.backpack().copy(), g.head().copy())
    }

    fun syncGear(player: Entity) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, sync(player))
    }

    /** Sends the target's worn gear to a single viewer. */
    fun syncGearTo(viewer: ServerPlayer, target: Entity) {
        PacketDistributor.sendToPlayer(viewer, sync(target))
    }

    // --- actions ---

    /** Client → server: open the worn backpack. */
    object OpenBackpack : CustomPacketPayload {
        val TYPE = CustomPacketPayload.Type<OpenBackpack>(GearContent.id("open_backpack"))
        val CODEC: StreamCodec<ByteBuf, OpenBackpack> = StreamCodec.unit(OpenBackpack)
        override fun type() = TYPE
    }

    /** Client → server: flip the worn goggles up or down. */
    object ToggleGoggles : CustomPacketPayload {
        val TYPE = CustomPacketPayload.Type<ToggleGoggles>(GearContent.id("toggle_goggles"))
        val CODEC: StreamCodec<ByteBuf, ToggleGoggles> = StreamCodec.unit(ToggleGoggles)
        override fun type() = TYPE
    }

    /** Client → server: a left click on empty air. */
    object LeftClickEmpty : CustomPacketPayload {
        val TYPE = CustomPacketPayload.Type<LeftClickEmpty>(GearContent.id("left_click_empty"))
        val CODEC: StreamCodec<ByteBuf, LeftClickEmpty> = StreamCodec.unit(LeftClickEmpty)
        override fun type() = TYPE
    }
}
