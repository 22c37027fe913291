// Stand-in for NeoForge's IModBusEvent: only what this project calls.
package net.neoforged.fml.event;

/** Marks events fired on a mod's own event bus. */
public interface IModBusEvent {
}
