/*
 * Replaces the background and separator drawing of selection lists with VanillaLook's versions
 * while styling is on; when it is off both hooks return early and vanilla draws as usual.
 */
package dev.decimated.client.mixin;

import dev.decimated.client.gfx.VanillaLook;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.AbstractWidget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Replaces the list background and separators with VanillaLook's when styling is on. */
@Mixin(AbstractSelectionList.class)
public abstract class VanillaListMixin {

    @Inject(method = "renderListBackground", at = @At("HEAD"), cancellable = true)
    private void decimated$background(GuiGraphics graphics, CallbackInfo ci) {
        if (!VanillaLook.styled()) return;
        ci.cancel();
        // The mixin class is not itself a widget, so the instance is cast to AbstractWidget to
        // read its bounds.
        AbstractWidget self = (AbstractWidget) (Object) this;
        VanillaLook.listBackground(graphics, self.getX(), self.getY(), self.getWidth(), self.getHeight());
    }

    @Inject(method = "renderListSeparators", at = @At("HEAD"), cancellable = true)
    private void decimated$separators(GuiGraphics graphics, CallbackInfo ci) {
        if (!VanillaLook.styled()) return;
        ci.cancel();
        AbstractWidget self = (AbstractWidget) (Object) this;
        // VanillaLook.separators receives the top y and the bottom y rather than a height.
        VanillaLook.separators(graphics, self.getX(), self.getY(), self.getBottom(), self.getWidth());
    }
}
