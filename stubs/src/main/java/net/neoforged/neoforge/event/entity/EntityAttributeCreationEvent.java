// Stand-in for NeoForge's EntityAttributeCreationEvent: only what this project calls.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class EntityAttributeCreationEvent extends Event implements IModBusEvent {
    /** Gives the entity type its attributes. */
    public void put(EntityType<? extends LivingEntity> entity, AttributeSupplier map) { AttributeSupplier.put(entity, map); }
}
