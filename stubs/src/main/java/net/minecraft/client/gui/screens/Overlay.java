// Stand-in for Minecraft's Overlay: only what this project calls.
package net.minecraft.client.gui.screens;

/** Something drawn over everything, e.g. the loading overlay while resources load. */
public abstract class Overlay {
}
