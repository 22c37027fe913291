// Stand-in for Minecraft's SkinCustomizationScreen: only what this project calls.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SkinCustomizationScreen extends OptionsSubScreen {
    /**
     * Has no skin-part toggles, unlike Minecraft, only the shared widgets.
     */
    public SkinCustomizationScreen(Screen lastScreen, Options options) {
        super(lastScreen, options, Component.translatable("options.skinCustomisation.title"));
    }
}
