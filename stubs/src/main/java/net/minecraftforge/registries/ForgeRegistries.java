// Stand-in for Forge's ForgeRegistries: only what this project calls.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraftforge.fluids.FluidType;

public final class ForgeRegistries {
	public static final IForgeRegistry<FlowingFluid> FLUIDS = new ForgeRegistry<>();

	private ForgeRegistries() {
	}

	/** Registry keys; a key's type is the type of what its registry holds. */
	public static final class Keys {
		/**
		 * Forge types each registry key as ResourceKey<Registry<T>> instead.
		 */
		public static final ResourceKey<FlowingFluid> FLUIDS = new ResourceKey<>(ResourceLocation.parse("minecraft:fluid"));
		public static final ResourceKey<FluidType> FLUID_TYPES = new ResourceKey<>(ResourceLocation.parse("forge:fluid_type"));

		private Keys() {
		}
	}
}
