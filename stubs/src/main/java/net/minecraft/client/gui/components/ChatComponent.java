// Stand-in for Minecraft's ChatComponent: only what this project calls.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.chat.Component;

/** The chat lines shown to the player, kept and printed. */
public class ChatComponent {
    public final List<Component> messages = new CopyOnWriteArrayList<>();

    public void addMessage(Component message) {
        // No 100-line cap, unlike Minecraft.
        messages.add(message);
        System.out.println("[chat] " + message.getString());
    }
}
