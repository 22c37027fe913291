// Stand-in for KubeJS's FluidStackJS: only what this project calls.
package dev.latvian.mods.kubejs.fluid;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.architectury.fluid.FluidStack;
import dev.latvian.mods.kubejs.util.UtilsJS;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class FluidStackJS implements InputFluid {
	/** The fluid tags the game's data defines, by tag. */
	public static final Map<ResourceLocation, Set<ResourceLocation>> FLUID_TAGS = new HashMap<>();
	private static final ResourceLocation EMPTY = ResourceLocation.parse("minecraft:empty");

	private final ResourceLocation fluid;
	private long amount;

	public FluidStackJS(ResourceLocation fluid, long amount) {
		this.fluid = fluid;
		this.amount = amount;
	}

	public static FluidStackJS of(Object value) {
		if (value instanceof FluidStackJS stack) {
			return stack;
		}
		if (value instanceof JsonElement json) {
			return fromJson(json);
		}
		if (value instanceof Map<?, ?> map) {
			var stack = of(map.get("fluid"));
			stack.setAmount(UtilsJS.parseLong(map.get("amount"), FluidStack.bucketAmount()));
			return stack;
		}
		var id = value == null ? "" : value.toString().trim();
		return new FluidStackJS(id.isEmpty() ? EMPTY : ResourceLocation.parse(id), FluidStack.bucketAmount());
	}

	public static FluidStackJS fromJson(JsonElement json) {
		if (json.isJsonObject()) {
			var object = json.getAsJsonObject();
			var amount = object.has("amount") ? object.get("amount").getAsLong() : FluidStack.bucketAmount();
			return new FluidStackJS(ResourceLocation.parse(object.get("fluid").getAsString()), amount);
		}
		return of(json.getAsString());
	}

	public FluidStackJS withAmount(long amount) {
		return new FluidStackJS(fluid, amount);
	}

	public void setAmount(long amount) {
		this.amount = amount;
	}

	@Override
	public long kjs$getAmount() {
		return amount;
	}

	@Override
	public FluidStackJS kjs$copy(long amount) {
		return withAmount(amount);
	}

	@Override
	public boolean kjs$isEmpty() {
		return fluid.equals(EMPTY) || amount <= 0L;
	}

	@Override
	public boolean matches(FluidLike other) {
		return other instanceof FluidStackJS stack && fluid.equals(stack.fluid);
	}

	public boolean hasTag(ResourceLocation tag) {
		return FLUID_TAGS.getOrDefault(tag, Set.of()).contains(fluid);
	}

	public JsonObject toJson() {
		var json = new JsonObject();
		json.addProperty("fluid", fluid.toString());
		json.addProperty("amount", amount);
		return json;
	}

	@Override
	public String toString() {
		return "Fluid.of('" + fluid + "', " + amount + ")";
	}
}
