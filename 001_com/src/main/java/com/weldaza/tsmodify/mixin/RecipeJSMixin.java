/*
 * Each of the three head injections checks whether the value belongs to FluidIngredientJS. If it
 * does, the injection cancels the method with its own result. If not, the original RecipeJS code
 * runs unchanged.
 */
package com.weldaza.tsmodify.mixin;

import com.google.gson.JsonElement;
import com.weldaza.tsmodify.kubejs.fluid.FluidIngredientJS;

import dev.latvian.mods.kubejs.fluid.InputFluid;
import dev.latvian.mods.kubejs.recipe.RecipeJS;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets RecipeJS prioritize, read and write fluid ingredients through {@link FluidIngredientJS}.
 */
@Mixin(value = RecipeJS.class, remap = false)
public abstract class RecipeJSMixin {
    /**
     * Any value FluidIngredientJS recognizes is reported as having input-fluid priority, and all
     * other values keep the original decision.
     */
    @Inject(method = "inputFluidHasPriority", at = @At("HEAD"), cancellable = true)
    private void tsmodify$inputFluidTagHasPriority(Object ingredient, CallbackInfoReturnable<Boolean> cir) {
        if (FluidIngredientJS.isFluidIngredient(ingredient)) {
            cir.setReturnValue(true);
        }
    }

    /**
     * Recognized inputs are converted through FluidIngredientJS.of instead of the default fluid
     * parsing.
     */
    @Inject(method = "readInputFluid", at = @At("HEAD"), cancellable = true)
    private void tsmodify$readFluidIngredient(Object from, CallbackInfoReturnable<InputFluid> cir) {
        if (FluidIngredientJS.isFluidIngredient(from)) {
            cir.setReturnValue(FluidIngredientJS.of(from));
        }
    }

    /**
     * Writing tests the concrete type rather than calling isFluidIngredient, because only objects
     * created by the read path above carry the toJson form. Other InputFluid implementations keep
     * the default serialization.
     */
    @Inject(method = "writeInputFluid", at = @At("HEAD"), cancellable = true)
    private void tsmodify$writeFluidIngredient(InputFluid from, CallbackInfoReturnable<JsonElement> cir) {
        if (from instanceof FluidIngredientJS ingredient) {
            cir.setReturnValue(ingredient.toJson());
        }
    }
}
