// Stand-in for Minecraft's Toast: only what this project calls.
package net.minecraft.client.gui.components.toasts;

public interface Toast {
}
