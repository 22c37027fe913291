package dev.decimated.client.corpse

import dev.decimated.corpse.CorpseContent
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.client.event.EntityRenderersEvent

/** Client half of the corpse: registers the body renderer. */
object CorpseClient {
    /**
     * RegisterRenderers fires on the mod event bus, so this must be given that bus, not the game
     * bus.
     */
    fun register(modBus: IEventBus) {
        modBus.addListener(EntityRenderersEvent.RegisterRenderers::class.java) {
            it.registerEntityRenderer(CorpseContent.CORPSE.get(), ::CorpseRenderer)
        }
    }
}
