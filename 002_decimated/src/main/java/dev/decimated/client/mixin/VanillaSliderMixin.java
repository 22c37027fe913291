/*
 * Draws sliders through VanillaLook.slider while styling is on, passing the shadowed value as the
 * knob position, then draws the slider's message with the inherited scrolling text helper.
 */
package dev.decimated.client.mixin;

import dev.decimated.client.gfx.VanillaLook;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws sliders with VanillaLook when styling is on, keeping the slider's own message text. */
@Mixin(AbstractSliderButton.class)
public abstract class VanillaSliderMixin extends AbstractWidget {

    /**
     * Shadows the target's current slider value so it can be handed to VanillaLook.slider.
     */
    @Shadow
    protected double value;

    private VanillaSliderMixin(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    @Inject(method = "renderWidget", at = @At("HEAD"), cancellable = true)
    private void decimated$look(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (!VanillaLook.styled()) return;
        ci.cancel();
        boolean hover = isHoveredOrFocused();
        VanillaLook.slider(graphics, getX(), getY(), getWidth(), getHeight(), value, active, hover);
        // The 2 is the horizontal margin kept inside the slider's edges; the text colour always
        // uses the primary style because true is passed.
        renderScrollingString(graphics, Minecraft.getInstance().font, 2,
                VanillaLook.textColor(active, hover, true, alpha));
    }
}
