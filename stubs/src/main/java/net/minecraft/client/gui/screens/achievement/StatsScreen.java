// Stand-in for Minecraft's StatsScreen: only what this project calls.
package net.minecraft.client.gui.screens.achievement;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.StatsCounter;

/** The player's statistics from [stats]; Esc goes back to [lastScreen]. */
public class StatsScreen extends Screen {
    public final StatsCounter stats;
    private final Screen lastScreen;

    public StatsScreen(Screen lastScreen, StatsCounter stats) {
        super(Component.translatable("gui.stats"));
        this.lastScreen = lastScreen;
        this.stats = stats;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }
}
