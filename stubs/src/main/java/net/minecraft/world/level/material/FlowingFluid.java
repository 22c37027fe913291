// Stand-in for Minecraft's FlowingFluid: only what this project calls.
package net.minecraft.world.level.material;

import net.minecraftforge.fluids.FluidType;

/** With the fluid type Forge adds to every fluid. */
public abstract class FlowingFluid {
	public abstract FluidType getFluidType();
}
