// Stand-in for NeoForge's KeyConflictContext: only what this project calls.
package net.neoforged.neoforge.client.settings;

import net.minecraft.client.Minecraft;

public enum KeyConflictContext implements IKeyConflictContext {
    /** Always. */
    UNIVERSAL {
        @Override public boolean isActive() { return true; }
    },
    /** While a screen is open. */
    GUI {
        @Override public boolean isActive() { return Minecraft.getInstance().screen != null; }
    },
    /** While playing, with no screen open. */
    IN_GAME {
        @Override public boolean isActive() { return !GUI.isActive(); }
    }
}
