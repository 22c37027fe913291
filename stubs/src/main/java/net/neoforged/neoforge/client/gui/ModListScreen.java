// Stand-in for NeoForge's ModListScreen: only what this project calls.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The list of loaded mods; Esc goes back to [parentScreen]. */
public class ModListScreen extends Screen {
    private final Screen parentScreen;

    public ModListScreen(Screen parentScreen) {
        super(Component.translatable("fml.menu.mods.title"));
        this.parentScreen = parentScreen;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parentScreen);
    }
}
