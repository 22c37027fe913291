/*
 * Adds a per-instance FluidType slot to ForgeFlowingFluid through the RegisteredFluidTypeHolder
 * interface. Once the slot is set, getFluidType returns the stored type at its head and skips the
 * original method. Until then the original runs.
 */
package com.weldaza.tsmodify.mixin;

import com.weldaza.tsmodify.kubejs.fluid.RegisteredFluidTypeHolder;

import java.util.Objects;

import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.fluids.ForgeFlowingFluid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ForgeFlowingFluid.class, remap = false)
public abstract class ForgeFlowingFluidMixin implements RegisteredFluidTypeHolder {
    /**
     * Starts as null for every fluid and is set only through the setter below.
     */
    @Unique
    private FluidType tsmodify$registeredFluidType;

    @Override
    public FluidType tsmodify$getRegisteredFluidType() {
        return tsmodify$registeredFluidType;
    }

    @Override
    public void tsmodify$setRegisteredFluidType(FluidType fluidType) {
        // Rejects null with a NullPointerException, so once a type is stored it cannot be cleared
        // back to the fallback behavior through this method.
        tsmodify$registeredFluidType = Objects.requireNonNull(fluidType);
    }

    @Inject(
            method = "getFluidType()Lnet/minecraftforge/fluids/FluidType;",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void tsmodify$useRegisteredFluidType(CallbackInfoReturnable<FluidType> cir) {
        if (tsmodify$registeredFluidType != null) {
            cir.setReturnValue(tsmodify$registeredFluidType);
        }
    }
}
