// Stand-in for Minecraft's ItemInHandRenderer: only what this project calls.
package net.minecraft.client.renderer;

/** Draws held items; here it is only handed to layers. */
public class ItemInHandRenderer {
}
