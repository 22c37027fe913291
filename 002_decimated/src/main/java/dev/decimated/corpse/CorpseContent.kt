/*
 * Declares a fireproof entity type with the id "corpse" in the "decimated" namespace, 1.2 wide and
 * 0.45 tall. It attaches that type to the mod event bus. register must run on the mod bus before
 * CORPSE.get() is called, since the deferred entry only exists once the register is bound.
 */
package dev.decimated.corpse

import java.util.function.Supplier

import net.minecraft.core.registries.Registries
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.MobCategory
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent
import net.neoforged.neoforge.registries.DeferredRegister

object CorpseContent {
    private val ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "decimated")

    val CORPSE: Supplier<EntityType<CorpseEntity>> = ENTITIES.register("corpse") { ->
        EntityType.Builder.of(::CorpseEntity, MobCategory.MISC)
            .sized(1.2f, 0.45f)
            .clientTrackingRange(8)
            .fireImmune()
            .build("corpse")
    }

    fun register(modBus: IEventBus) {
        ENTITIES.register(modBus)
        modBus.addListener(EntityAttributeCreationEvent::class.java) {
            // Every LivingEntity type needs a default attribute set, and this one uses the plain
            // living attributes unchanged.
            it.put(CORPSE.get(), LivingEntity.createLivingAttributes().build())
        }
    }
}
