// Stand-in for NeoForge's KeyModifier: only what this project calls.
package net.neoforged.neoforge.client.settings;

import net.minecraft.client.gui.screens.Screen;

/** A modifier key that must be held for a key mapping to fire. */
public enum KeyModifier {
    CONTROL {
        @Override public boolean isActive(IKeyConflictContext context) { return Screen.hasControlDown(); }
    },
    SHIFT {
        @Override public boolean isActive(IKeyConflictContext context) { return Screen.hasShiftDown(); }
    },
    NONE {
        @Override public boolean isActive(IKeyConflictContext context) { return true; }
    };

    public abstract boolean isActive(IKeyConflictContext context);
}
