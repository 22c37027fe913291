// Stand-in for Architectury's ArchitecturyFlowingFluid: only what this project calls.
package dev.architectury.core.fluid;

import java.util.function.Supplier;

import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.fluids.ForgeFlowingFluid;

public abstract class ArchitecturyFlowingFluid extends ForgeFlowingFluid {
	protected ArchitecturyFlowingFluid(Supplier<? extends FluidType> fluidType) {
		super(fluidType);
	}
}
