// Stand-in for Minecraft's ConfirmLinkScreen: only what this project calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Asks before a link is opened in the browser; [url] is the link, [lastScreen] the screen to go back to. */
public class ConfirmLinkScreen extends Screen {
    public final String url;
    private final Screen lastScreen;

    public ConfirmLinkScreen(Screen lastScreen, String url) {
        super(Component.translatable("chat.link.confirmTrusted"));
        this.lastScreen = lastScreen;
        this.url = url;
    }

    public static void confirmLinkNow(Screen lastScreen, String url) {
        System.out.println("[link] confirm opening " + url);
        Minecraft.getInstance().setScreen(new ConfirmLinkScreen(lastScreen, url));
    }

    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }
}
