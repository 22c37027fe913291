// Stand-in for Minecraft's Screen: only what this project calls.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** A screen: its size, its widgets, and the input it is handed. */
public abstract class Screen implements Renderable, GuiEventListener {
    protected final Component title;
    protected final List<Renderable> renderables = new ArrayList<>();
    /**
     * Scroll, drag and release are never passed to these in this stub; Minecraft's screens forward
     * them like clicks.
     */
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Sizes the screen, clears its widgets and lets it set itself up. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        renderables.clear();
        children.clear();
        focused = null;
        init();
    }

    protected void init() {}

    public void tick() {}

    public void removed() {}

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable renderable : renderables) renderable.render(graphics, mouseX, mouseY, partialTick);
    }

    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (minecraft != null && minecraft.level == null) renderPanorama(graphics, partialTick);
        graphics.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010);
    }

    protected void renderPanorama(GuiGraphics graphics, float partialTick) {
        graphics.blit(PANORAMA, 0, 0, width, height, 0f, 0f, width, height, width, height);
    }

    private static final net.minecraft.resources.ResourceLocation PANORAMA =
        net.minecraft.resources.ResourceLocation.withDefaultNamespace("textures/gui/title/background/panorama_0.png");

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected void removeWidget(GuiEventListener widget) {
        if (widget instanceof Renderable renderable) renderables.remove(renderable);
        children.remove(widget);
        if (focused == widget) focused = null;
    }

    protected void setInitialFocus(GuiEventListener listener) {
        if (focused != null) focused.setFocused(false);
        focused = listener;
        listener.setFocused(true);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : children) {
            if (child.mouseClicked(mouseX, mouseY, button)) {
                // Minecraft also starts a drag here when button 0 was pressed; this stub does not.
                if (focused != child) setInitialFocus(child);
                return true;
            }
        }
        return false;
    }

    /**
     * Tab and arrow-key focus moves are not handled, unlike Minecraft; keys other than Escape go
     * only to the focused widget.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        return focused != null && focused.charTyped(codePoint, modifiers);
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }

    /**
     * Only the Control keys count here; on macOS Minecraft checks the Command keys instead.
     */
    public static boolean hasControlDown() {
        return InputConstants.isKeyDown(Minecraft.getInstance().window.getWindow(), GLFW.GLFW_KEY_LEFT_CONTROL)
            || InputConstants.isKeyDown(Minecraft.getInstance().window.getWindow(), GLFW.GLFW_KEY_RIGHT_CONTROL);
    }

    public static boolean hasShiftDown() {
        return InputConstants.isKeyDown(Minecraft.getInstance().window.getWindow(), GLFW.GLFW_KEY_LEFT_SHIFT)
            || InputConstants.isKeyDown(Minecraft.getInstance().window.getWindow(), GLFW.GLFW_KEY_RIGHT_SHIFT);
    }
}
