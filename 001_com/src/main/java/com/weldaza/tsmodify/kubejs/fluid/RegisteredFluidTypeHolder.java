package com.weldaza.tsmodify.kubejs.fluid;

import net.minecraftforge.fluids.FluidType;

/// Holds the Forge fluid type shared by a source/flowing fluid pair.
/// Implemented through a mixin on the flowing fluid classes.
public interface RegisteredFluidTypeHolder {
    FluidType tsmodify$getRegisteredFluidType();

    /**
     * KubeJSFluidTypeRegistry passes the same instance to both fluids of a pair.
     */
    void tsmodify$setRegisteredFluidType(FluidType fluidType);
}
