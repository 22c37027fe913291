// Stand-in for Minecraft's ReceivingLevelScreen: only what this project calls.
package net.minecraft.client.gui.screens;

import java.util.function.BooleanSupplier;
import net.minecraft.network.chat.Component;

/** Shown after the login while the level arrives; closes on the tick that finds it received. */
public class ReceivingLevelScreen extends Screen {
    private final BooleanSupplier levelReceived;

    public ReceivingLevelScreen(BooleanSupplier levelReceived, Reason reason) {
        super(Component.translatable("connect.joining"));
        this.levelReceived = levelReceived;
    }

    @Override
    public void tick() {
        // No 30-second timeout, unlike Minecraft.
        if (levelReceived.getAsBoolean()) minecraft.setScreen(null);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    public enum Reason {
        NETHER_PORTAL, END_PORTAL, OTHER
    }
}
