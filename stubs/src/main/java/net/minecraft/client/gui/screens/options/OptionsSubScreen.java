// Stand-in for Minecraft's OptionsSubScreen: only what this project calls.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** A page of options; Esc saves them and goes back to [lastScreen]. */
public class OptionsSubScreen extends Screen {
    protected final Screen lastScreen;
    protected final Options options;

    public OptionsSubScreen(Screen lastScreen, Options options, Component title) {
        super(title);
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    public void onClose() {
        options.save();
        minecraft.setScreen(lastScreen);
    }
}
