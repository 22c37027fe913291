// Stand-in for Minecraft's SystemToast: only what this project calls.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

/** A titled message toast; a toast of the same id already shown is updated instead of added. */
public class SystemToast implements Toast {
    private final SystemToastId id;
    private Component title;
    private Component message;

    public SystemToast(SystemToastId id, Component title, Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    public static void addOrUpdate(ToastComponent toasts, SystemToastId id, Component title, Component message) {
        System.out.println("[toast] " + title.getString() + ": " + (message == null ? "" : message.getString()));
        for (Toast toast : toasts.toasts) {
            if (toast instanceof SystemToast shown && shown.id == id) {
                // Minecraft's reset here also restarts the toast's display time.
                shown.title = title;
                shown.message = message;
                return;
            }
        }
        toasts.addToast(new SystemToast(id, title, message));
    }

    public Component getTitle() { return title; }
    public Component getMessage() { return message; }

    public static class SystemToastId {
        public static final SystemToastId PERIODIC_NOTIFICATION = new SystemToastId();
    }
}
