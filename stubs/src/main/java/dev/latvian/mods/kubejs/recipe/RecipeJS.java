// Stand-in for KubeJS's RecipeJS: only what this project calls.
package dev.latvian.mods.kubejs.recipe;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.latvian.mods.kubejs.fluid.FluidLike;
import dev.latvian.mods.kubejs.fluid.FluidStackJS;
import dev.latvian.mods.kubejs.fluid.InputFluid;

/** A recipe's fluid inputs are read from script values or JSON and written back as JSON. */
public class RecipeJS {
	public boolean inputFluidHasPriority(Object from) {
		return from instanceof FluidLike || from instanceof JsonObject json && json.has("fluid");
	}

	public InputFluid readInputFluid(Object from) {
		return FluidStackJS.of(from);
	}

	public JsonElement writeInputFluid(InputFluid value) {
		return ((FluidStackJS) value).toJson();
	}
}
