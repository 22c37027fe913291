package dev.decimated.client.mixin;

import dev.decimated.client.gfx.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Cancels PointBlank's ammo overlay when the HUD marks it hidden. */
@Pseudo
@Mixin(targets = "com.vicmatskiv.pointblank.client.gui.GunItemOverlay", remap = false)
public abstract class GunItemOverlayMixin {

    /** require=0: a target method that is missing does not fail the load. */
    @Inject(method = {
            "renderGunOverlay(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/world/item/ItemStack;)V",
            "renderGunOverlay2(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/world/item/ItemStack;)V",
            "renderGunOverlayAtPlacement" }, at = @At("HEAD"), cancellable = true, require = 0)
    private static void decimated$hideAmmo(CallbackInfo ci) {
        // The key must match the name the HUD uses for this element. Cancelling at HEAD skips the
        // whole overlay for that frame, whichever target method matched.
        if (Hud.isHidden("pointblank:ammo")) ci.cancel();
    }
}
