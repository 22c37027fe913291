// Stand-in for NeoForge's FMLClientSetupEvent: only what this project calls.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLClientSetupEvent extends Event implements IModBusEvent {
    /**
     * Runs the work at once on the caller; NeoForge queues it for the main thread.
     */
    public void enqueueWork(Runnable work) { work.run(); }
}
