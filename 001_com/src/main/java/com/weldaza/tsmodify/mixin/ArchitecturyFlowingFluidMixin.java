/*
 * Injects at the head of getFluidType in the Architectury flowing fluid class. Because of @Pseudo
 * and require = 0, nothing fails when that class or method is absent. When the instance implements
 * RegisteredFluidTypeHolder and a type has been stored, that type is returned and the original
 * method is skipped. Otherwise the original method runs.
 */
package com.weldaza.tsmodify.mixin;

import com.weldaza.tsmodify.kubejs.fluid.RegisteredFluidTypeHolder;

import net.minecraftforge.fluids.FluidType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "dev.architectury.core.fluid.ArchitecturyFlowingFluid", remap = false)
public abstract class ArchitecturyFlowingFluidMixin {
    @Inject(
            method = "getFluidType()Lnet/minecraftforge/fluids/FluidType;",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0,
            expect = 0
    )
    private void tsmodify$useRegisteredFluidType(CallbackInfoReturnable<FluidType> cir) {
        // At runtime this is the target fluid, so the check succeeds only when the target's class
        // hierarchy implements the holder interface.
        if (this instanceof RegisteredFluidTypeHolder holder) {
            var registeredFluidType = holder.tsmodify$getRegisteredFluidType();
            if (registeredFluidType != null) {
                cir.setReturnValue(registeredFluidType);
            }
        }
    }
}
