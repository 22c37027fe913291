package dev.decimated.client.mixin;

import dev.decimated.client.gfx.Capes;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Swaps in a cape texture looked up by the player's name, replacing the
 * returned skin only when Capes gives back a different one.
 */
@Mixin(AbstractClientPlayer.class)
public abstract class AbstractClientPlayerMixin {

    @Inject(method = "getSkin", at = @At("RETURN"), cancellable = true)
    private void decimated$cape(CallbackInfoReturnable<PlayerSkin> cir) {
        // The double cast lets the mixin treat itself as the target player so its profile can be
        // read.
        AbstractClientPlayer self = (AbstractClientPlayer) (Object) this;
        PlayerSkin base = cir.getReturnValue();
        PlayerSkin capped = Capes.apply(self.getGameProfile().getName(), base);
        // Reference comparison: the result is replaced only when Capes returns a different object,
        // so returning base unchanged leaves the original skin in place.
        if (capped != base) {
            cir.setReturnValue(capped);
        }
    }
}
