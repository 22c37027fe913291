package dev.decimated.client.gear

import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.client.event.ModelEvent

/** Registers the standalone head gear models [WornGear] draws: each goggle's mount and optic. */
object ArmorModels {
    fun register(modBus: IEventBus) {
        // These parts belong to no item model, so they load only if they are registered here: two
        // per head gear name.
        modBus.addListener(ModelEvent.RegisterAdditional::class.java) { event ->
            for (name in WornGear.HEAD_GEAR) {
                event.register(WornGear.partModel(name, "mount"))
                event.register(WornGear.partModel(name, "optic"))
            }
        }
    }
}
