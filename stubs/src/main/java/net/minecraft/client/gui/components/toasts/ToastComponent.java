// Stand-in for Minecraft's ToastComponent: only what this project calls.
package net.minecraft.client.gui.components.toasts;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The toasts shown, kept in order. */
public class ToastComponent {
    public final List<Toast> toasts = new CopyOnWriteArrayList<>();

    public void addToast(Toast toast) {
        toasts.add(toast);
    }
}
