/*
 * Exercises the fluid mixin handlers without weaving by calling them through MixedRecipeJS and
 * MixedForgeFlowingFluid. The first test checks that recipes read and write fluid tags as
 * FluidIngredientJS. The second checks KubeJSFluidTypeRegistry across two events. On the fluid
 * event it gives a KubeJS flowing fluid its source's FluidType, and on the fluid-type event it
 * registers that type under the source id. Fluid builders sit in KubeJS's static
 * RegistryInfo.FLUID map, which is cleared after each test.
 */
package com.weldaza.tsmodify.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.weldaza.tsmodify.kubejs.fluid.FluidIngredientJS;
import com.weldaza.tsmodify.kubejs.fluid.KubeJSFluidTypeRegistry;

import dev.latvian.mods.kubejs.fluid.FluidBuilder;
import dev.latvian.mods.kubejs.fluid.FluidStackJS;
import dev.latvian.mods.kubejs.registry.RegistryInfo;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FluidMixinJobsTest {
	@AfterEach
	void clearBuilders() {
		RegistryInfo.FLUID.objects.clear();
	}

	@Test
	void recipeFluidInputReadsAndWritesFluidIngredients() {
		var recipe = new MixedRecipeJS();
		var json = JsonParser.parseString("{\"fluidTag\":\"forge:water\",\"amount\":250}");

		// A '#' tag string has input-fluid priority. JSON with fluidTag is read as a
		// FluidIngredientJS and written back with the key tag, and a tag with no amount gets 1000.
		// A plain fluid id still reads as a FluidStackJS.
		assertTrue(recipe.inputFluidHasPriority("#forge:water"));
		var input = recipe.readInputFluid(json);
		assertInstanceOf(FluidIngredientJS.class, input);
		assertEquals("{\"tag\":\"forge:water\",\"amount\":250}", recipe.writeInputFluid(input).toString());
		assertEquals("{\"tag\":\"forge:lava\",\"amount\":1000}", recipe.writeInputFluid(FluidIngredientJS.of("#forge:lava")).toString());
		assertInstanceOf(FluidStackJS.class, recipe.readInputFluid("minecraft:lava"));
	}

	@Test
	void kubeJsFluidPairSharesOneFluidTypeRegisteredUnderTheSourceId() {
		var source = register("tsmodify_test:acid", "tsmodify_test:acid", "tsmodify_test:flowing_acid", "tsmodify_test:flowing_acid");
		var types = new ForgeRegistry<FluidType>();
		var sourceType = source.get().getFluidType();
		// Each fluid starts with its own FluidType, so the source and flowing types differ before
		// the events.
		assertNotSame(sourceType, source.flowingFluid.get().getFluidType());

		// The fluid event comes first; the fluid-type event then registers the shared type under
		// the source id.
		KubeJSFluidTypeRegistry.onRegister(new RegisterEvent(ForgeRegistries.Keys.FLUIDS, ForgeRegistries.FLUIDS));
		KubeJSFluidTypeRegistry.onRegister(new RegisterEvent(ForgeRegistries.Keys.FLUID_TYPES, types));

		assertSame(sourceType, source.flowingFluid.get().getFluidType());
		assertSame(sourceType, types.getValue(source.id));

		RegistryInfo.FLUID.objects.clear();
		// The builder's fluid is registered under a different id, so the fluid event throws an
		// error naming both ids.
		register("tsmodify_test:slime", "tsmodify_test:other_slime", "tsmodify_test:flowing_slime", "tsmodify_test:flowing_slime");
		var error = assertThrows(IllegalStateException.class,
				() -> KubeJSFluidTypeRegistry.onRegister(new RegisterEvent(ForgeRegistries.Keys.FLUIDS, ForgeRegistries.FLUIDS)));
		assertEquals("KubeJS fluid 'tsmodify_test:slime' was not available in minecraft:fluid before Forge fluid types"
				+ " (actual ID: tsmodify_test:other_slime)", error.getMessage());
	}

	/** What KubeJS does for a fluid builder in minecraft:fluid: both fluids made, registered, kept by the builders. */
	private static FluidBuilder register(String id, String registeredId, String flowingId, String flowingRegisteredId) {
		var builder = new FluidBuilder(ResourceLocation.parse(id), ResourceLocation.parse(flowingId));
		builder.object = fluid(registeredId);
		builder.flowingFluid.object = fluid(flowingRegisteredId);
		RegistryInfo.FLUID.objects.put(builder.id, builder);
		return builder;
	}

	private static FlowingFluid fluid(String id) {
		// Each call makes a fresh FluidType and puts the fluid into the global Forge fluid
		// registry.
		var fluid = new MixedForgeFlowingFluid(new FluidType());
		ForgeRegistries.FLUIDS.register(ResourceLocation.parse(id), fluid);
		return fluid;
	}
}
