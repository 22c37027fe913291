package dev.decimated.gear

import com.mojang.serialization.Codec
import java.util.function.Supplier
import net.minecraft.core.component.DataComponentType
import net.minecraft.core.registries.Registries
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.minecraft.world.item.Item
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.attachment.AttachmentType
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent
import net.neoforged.neoforge.registries.DeferredRegister
import net.neoforged.neoforge.registries.NeoForgeRegistries

/** Registered content for worn gear: the plate, backpack and goggle items, the worn [Gear] of each entity, and its networking. */
object GearContent {
    private val ITEMS = DeferredRegister.create(Registries.ITEM, "decimated")
    private val COMPONENTS = DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "decimated")
    private val ATTACHMENTS = DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "decimated")

    /**
     * id("gear") is decimated:gear.
     */
    fun id(path: String): ResourceLocation = ResourceLocation.fromNamespaceAndPath("decimated", path)

    /** Whether goggles are flipped down (on); saved with the stack and sent to clients. */
    val GOGGLES_DOWN: Supplier<DataComponentType<Boolean>> = COMPONENTS.register("goggles_down") { ->
        DataComponentType.builder<Boolean>().persistent(Codec.BOOL).networkSynchronized(ByteBufCodecs.BOOL).build()
    }

    /** What an entity wears. Saved with it, and kept through death: gear a player dies with is dropped by [GearEvents] first. */
    private val GEAR: Supplier<AttachmentType<Gear>> = ATTACHMENTS.register("gear") { ->
        AttachmentType.serializable<Gear, CompoundTag> { -> Gear() }.copyOnDeath().build()
    }

    /**
     * Armour, toughness, slowdown and hits stopped: heavy armour gives 12 armour and 4 toughness
     * and lasts 160 hits.
     */
    val KEVLAR_VEST: Supplier<out Item> = plate("kevlar_vest", 4.0, 0.0, 0.0, 40)
    val TACTICAL_VEST: Supplier<out Item> = plate("tactical_vest", 6.0, 0.0, 0.03, 60)
    val PLATE_CARRIER: Supplier<out Item> = plate("plate_carrier", 8.0, 2.0, 0.06, 100)
    val HEAVY_ARMOR: Supplier<out Item> = plate("heavy_armor", 12.0, 4.0, 0.15, 160)

    /**
     * Backpacks don't stack; the number is handed to BackpackItem.
     */
    val WOODLAND_ASSAULT_PACK: Supplier<out Item> = ITEMS.register("woodland_assault_pack") { ->
        BackpackItem(2, Item.Properties().stacksTo(1))
    }
    val MULTICAM_RUCKSACK: Supplier<out Item> = ITEMS.register("multicam_rucksack") { ->
        BackpackItem(3, Item.Properties().stacksTo(1))
    }

    val NIGHT_VISION_GOGGLES: Supplier<out Item> = goggles("night_vision_goggles", GogglesItem.Kind.NIGHT_VISION)
    val THERMAL_GOGGLES: Supplier<out Item> = goggles("thermal_goggles", GogglesItem.Kind.THERMAL)

    /** A plate that stops [hits] hits. */
    private fun plate(name: String, armor: Double, toughness: Double, slowdown: Double, hits: Int): Supplier<out Item> =
        ITEMS.register(name) { -> PlateCarrierItem(armor, toughness, slowdown, Item.Properties().durability(hits)) }

    /** Goggles whose durability is their battery, in seconds of use. */
    private fun goggles(name: String, kind: GogglesItem.Kind): Supplier<out Item> =
        ITEMS.register(name) { -> GogglesItem(kind, Item.Properties().durability(kind.battery)) }

    /**
     * getData attaches a fresh empty Gear() the first time an entity without one is asked.
     */
    fun gear(entity: Entity): Gear = entity.getData(GEAR.get())

    fun register(modBus: IEventBus) {
        // The registers fill when this object initialises, which calling register() triggers, so
        // every entry is in place before they go on the bus.
        ITEMS.register(modBus)
        COMPONENTS.register(modBus)
        ATTACHMENTS.register(modBus)
        // Payloads are registered through the mod bus event rather than directly.
        modBus.addListener(RegisterPayloadHandlersEvent::class.java) { GearNetwork.register(it) }
        GearEvents.register()
    }
}
