// Stand-in for Minecraft's VideoSettingsScreen: only what this project calls.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class VideoSettingsScreen extends OptionsSubScreen {
    /**
     * Shows none of Minecraft's video options, and the minecraft argument is ignored.
     */
    public VideoSettingsScreen(Screen lastScreen, Minecraft minecraft, Options options) {
        super(lastScreen, options, Component.translatable("options.videoTitle"));
    }
}
