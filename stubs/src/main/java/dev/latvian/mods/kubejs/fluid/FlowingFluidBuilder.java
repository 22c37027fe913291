// Stand-in for KubeJS's FlowingFluidBuilder: only what this project calls.
package dev.latvian.mods.kubejs.fluid;

import dev.latvian.mods.kubejs.registry.BuilderBase;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.FlowingFluid;

public class FlowingFluidBuilder extends BuilderBase<FlowingFluid> {
	public FlowingFluidBuilder(ResourceLocation id) {
		super(id);
	}
}
