// Stand-in for Minecraft's DisconnectedScreen: only what this project calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Shown when the server closed the connection: the title and the reason; Escape goes back to [parent]. */
public class DisconnectedScreen extends Screen {
    private final Screen parent;
    public final Component reason;

    public DisconnectedScreen(Screen parent, Component title, Component reason) {
        super(title);
        this.parent = parent;
        this.reason = reason;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawString(font, title.getString(), width / 2 - font.width(title.getString()) / 2, height / 2 - 30, 0xAAAAAA, true);
        graphics.drawString(font, reason.getString(), width / 2 - font.width(reason.getString()) / 2, height / 2 - 10, 0xFFFFFF, true);
    }

    @Override
    public void onClose() {
        // Esc closes it here, while Minecraft's DisconnectedScreen ignores Esc.
        minecraft.setScreen(parent);
    }
}
