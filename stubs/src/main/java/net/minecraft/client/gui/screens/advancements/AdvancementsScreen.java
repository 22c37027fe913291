// Stand-in for Minecraft's AdvancementsScreen: only what this project calls.
package net.minecraft.client.gui.screens.advancements;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.network.chat.Component;

/** The advancement tree of [advancements]; Esc goes back to [lastScreen]. */
public class AdvancementsScreen extends Screen {
    public final ClientAdvancements advancements;
    private final Screen lastScreen;

    public AdvancementsScreen(ClientAdvancements advancements, Screen lastScreen) {
        super(Component.translatable("gui.advancements"));
        this.advancements = advancements;
        this.lastScreen = lastScreen;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }
}
