// Stand-in for Minecraft's PackSelectionConfig: only what this project calls.
package net.minecraft.server.packs;

import net.minecraft.server.packs.repository.Pack;

/** Whether a pack must stay on, and where it sits in the list. */
public record PackSelectionConfig(boolean required, Pack.Position defaultPosition, boolean fixedPosition) {
}
