/*
 * Takes over button rendering while VanillaLook.styled() is true, drawing the frame through
 * VanillaLook.button and the label through the button's own renderString in a colour from
 * VanillaLook.textColor.
 */
package dev.decimated.client.mixin;

import dev.decimated.client.gfx.VanillaLook;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws buttons with VanillaLook when styling is on; Done and Back count as primary. */
@Mixin(AbstractButton.class)
public abstract class VanillaButtonMixin extends AbstractWidget {

    /**
     * Only satisfies the compiler for extending AbstractWidget; the injected code runs as the
     * target button, so this constructor is never called.
     */
    private VanillaButtonMixin(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    @Inject(method = "renderWidget", at = @At("HEAD"), cancellable = true)
    private void decimated$look(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (!VanillaLook.styled()) return;
        // Cancelling at HEAD skips the whole vanilla body, so both frame and label are drawn
        // below.
        ci.cancel();
        Component message = getMessage();
        // Primary is decided by equals against the shared Done and Back components, so only a
        // button whose message matches one of them is highlighted.
        boolean primary = CommonComponents.GUI_DONE.equals(message) || CommonComponents.GUI_BACK.equals(message);
        boolean hover = isHoveredOrFocused();
        VanillaLook.button(graphics, getX(), getY(), getWidth(), getHeight(), active, hover, primary);
        ((AbstractButton) (Object) this).renderString(graphics, Minecraft.getInstance().font,
                VanillaLook.textColor(active, hover, primary, alpha));
    }
}
