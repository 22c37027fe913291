/*
 * A ForgeFlowingFluid whose registered-type accessors and getFluidType go through a
 * ForgeFlowingFluidMixin instance, so tests see the mixin's behaviour without weaving.
 */
package com.weldaza.tsmodify.mixin;

import com.weldaza.tsmodify.kubejs.fluid.RegisteredFluidTypeHolder;

import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.fluids.ForgeFlowingFluid;

/** ForgeFlowingFluid with ForgeFlowingFluidMixin merged in: its interface and field (held by the mixin) and its HEAD injection. */
public class MixedForgeFlowingFluid extends ForgeFlowingFluid implements RegisteredFluidTypeHolder {
	/**
	 * Holds the mixin's field, so the registered type is stored in this instance.
	 */
	private final ForgeFlowingFluidMixin mixin = new ForgeFlowingFluidMixin() {
	};

	public MixedForgeFlowingFluid(FluidType fluidType) {
		super(() -> fluidType);
	}

	@Override
	public FluidType tsmodify$getRegisteredFluidType() {
		return mixin.tsmodify$getRegisteredFluidType();
	}

	@Override
	public void tsmodify$setRegisteredFluidType(FluidType fluidType) {
		mixin.tsmodify$setRegisteredFluidType(fluidType);
	}

	@Override
	public FluidType getFluidType() {
		// If the handler cancels, its return value replaces the type given to the constructor.
		var callback = Mixins.<FluidType>inject(mixin, "tsmodify$useRegisteredFluidType");
		return callback.isCancelled() ? callback.getReturnValue() : super.getFluidType();
	}
}
