/*
 * A RecipeJS whose three input-fluid methods call the matching RecipeJSMixin handler first. Each
 * falls back to RecipeJS only when that handler does not cancel.
 */
package com.weldaza.tsmodify.mixin;

import com.google.gson.JsonElement;

import dev.latvian.mods.kubejs.fluid.InputFluid;
import dev.latvian.mods.kubejs.recipe.RecipeJS;

/** RecipeJS with RecipeJSMixin's HEAD injections applied. */
public class MixedRecipeJS extends RecipeJS {
	private final RecipeJSMixin mixin = new RecipeJSMixin() {
	};

	@Override
	public boolean inputFluidHasPriority(Object from) {
		// The argument is passed to the handler, and a cancelled callback's return value becomes
		// the result.
		var callback = Mixins.<Boolean>inject(mixin, "tsmodify$inputFluidTagHasPriority", from);
		return callback.isCancelled() ? callback.getReturnValue() : super.inputFluidHasPriority(from);
	}

	@Override
	public InputFluid readInputFluid(Object from) {
		var callback = Mixins.<InputFluid>inject(mixin, "tsmodify$readFluidIngredient", from);
		return callback.isCancelled() ? callback.getReturnValue() : super.readInputFluid(from);
	}

	@Override
	public JsonElement writeInputFluid(InputFluid value) {
		var callback = Mixins.<JsonElement>inject(mixin, "tsmodify$writeFluidIngredient", value);
		return callback.isCancelled() ? callback.getReturnValue() : super.writeInputFluid(value);
	}
}
