// Stand-in for NeoForge's IKeyConflictContext: only what this project calls.
package net.neoforged.neoforge.client.settings;

/** When a key mapping may fire. */
public interface IKeyConflictContext {
    boolean isActive();
}
