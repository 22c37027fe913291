// Stand-in for Minecraft's Gui: only what this project calls.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

/** The in-game HUD: the chat, the action-bar line and the title, held in fields and printed. */
public class Gui {
    public final ChatComponent chat = new ChatComponent();
    public Component overlayMessage;
    public Component title;
    public Component subtitle;
    public int titleFadeIn;
    public int titleStay;
    public int titleFadeOut;

    public ChatComponent getChat() {
        return chat;
    }

    public void setOverlayMessage(Component message, boolean animateColor) {
        overlayMessage = message;
        System.out.println("[action bar] " + message.getString());
    }

    /**
     * Negative values are stored too; Minecraft keeps the previous time for any negative argument.
     */
    public void setTimes(int fadeIn, int stay, int fadeOut) {
        titleFadeIn = fadeIn;
        titleStay = stay;
        titleFadeOut = fadeOut;
    }

    public void setTitle(Component title) {
        this.title = title;
        System.out.println("[title] " + title.getString());
    }

    public void setSubtitle(Component subtitle) {
        this.subtitle = subtitle;
        System.out.println("[subtitle] " + subtitle.getString());
    }
}
