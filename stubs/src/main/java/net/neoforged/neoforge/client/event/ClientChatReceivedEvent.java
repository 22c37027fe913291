// Stand-in for NeoForge's ClientChatReceivedEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** A chat line arrived; cancelling keeps it from being shown. */
public class ClientChatReceivedEvent extends Event implements ICancellableEvent {
    private Component message;

    public ClientChatReceivedEvent(Component message) {
        this.message = message;
    }

    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }

    /** A line from the server itself, in chat or (overlay) on the action bar. */
    public static class System extends ClientChatReceivedEvent {
        private final boolean overlay;

        public System(Component message, boolean overlay) {
            super(message);
            this.overlay = overlay;
        }

        public boolean isOverlay() { return overlay; }
    }
}
