// Stand-in for Minecraft's OptionsSubScreen: only what this project calls.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * A page of options; Esc or Done saves them and goes back to [lastScreen]. Of the page's widgets it holds the kinds
 * every page has: the list of options, one slider in it and the Done button below.
 */
public class OptionsSubScreen extends Screen {
    protected final Screen lastScreen;
    protected final Options options;

    public OptionsSubScreen(Screen lastScreen, Options options, Component title) {
        super(title);
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    protected void init() {
        addRenderableWidget(new AbstractSelectionList<Object>(width, height - 65, 33) {});
        addRenderableWidget(new AbstractSliderButton(width / 2 - 155, 40, 150, 20, Component.literal("50%"), 0.5) {});
        addRenderableWidget(new AbstractButton(width / 2 - 100, height - 27, 200, 20, CommonComponents.GUI_DONE) {
            @Override public void onPress() { onClose(); }
        });
    }

    @Override
    public void onClose() {
        options.save();
        minecraft.setScreen(lastScreen);
    }
}
