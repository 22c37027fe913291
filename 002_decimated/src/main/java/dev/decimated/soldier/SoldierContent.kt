/*
 * Declares a soldier entity type in a deferred register under the "decimated" namespace; register
 * hooks that register onto the mod event bus and supplies the soldier's attributes when the
 * attribute creation event fires.
 */
package dev.decimated.soldier

import java.util.function.Supplier

import net.minecraft.core.registries.Registries
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.MobCategory
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent
import net.neoforged.neoforge.registries.DeferredRegister

/** Registered content for the mod: the soldier entity and its attributes. */
object SoldierContent {
    private val ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "decimated")

    /**
     * The builder lambda runs only when the register fires on the mod bus, not when this object
     * initializes.
     */
    val SOLDIER: Supplier<EntityType<SoldierEntity>> = ENTITIES.register("soldier") { ->
        EntityType.Builder.of(::SoldierEntity, MobCategory.CREATURE)
            .sized(0.6f, 1.8f)          // player-sized
            .clientTrackingRange(10)
            .build("soldier")
    }

    fun register(modBus: IEventBus) {
        ENTITIES.register(modBus)
        // SOLDIER.get() is read inside the event handler, after the register has filled the
        // supplier.
        modBus.addListener(EntityAttributeCreationEvent::class.java) { it ->
            it.put(SOLDIER.get(), SoldierEntity.attributes().build())
        }
    }
}
