// Stand-in for KubeJS's FluidBuilder: only what this project calls.
package dev.latvian.mods.kubejs.fluid;

import dev.latvian.mods.kubejs.registry.BuilderBase;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.FlowingFluid;

public class FluidBuilder extends BuilderBase<FlowingFluid> {
	public final FlowingFluidBuilder flowingFluid;

	public FluidBuilder(ResourceLocation id, ResourceLocation flowingId) {
		super(id);
		this.flowingFluid = new FlowingFluidBuilder(flowingId);
	}
}
