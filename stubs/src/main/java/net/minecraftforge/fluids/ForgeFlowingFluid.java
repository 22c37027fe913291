// Stand-in for Forge's ForgeFlowingFluid: only what this project calls.
package net.minecraftforge.fluids;

import java.util.function.Supplier;

import net.minecraft.world.level.material.FlowingFluid;

public abstract class ForgeFlowingFluid extends FlowingFluid {
	private final Supplier<? extends FluidType> fluidType;

	/**
	 * Takes only the type supplier; Forge's constructor takes a Properties object.
	 */
	protected ForgeFlowingFluid(Supplier<? extends FluidType> fluidType) {
		this.fluidType = fluidType;
	}

	@Override
	public FluidType getFluidType() {
		return fluidType.get();
	}
}
