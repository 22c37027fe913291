/*
 * Represents a KubeJS fluid input that is either a fluid tag with its own amount or a wrapped
 * single fluid stack, with exactly one of the two set. Script values of many shapes go through
 * ofInternal, which unwraps Rhino wrappers. It then tries, in order, an existing ingredient, a
 * TagKey, JSON, a '#'-prefixed string and a map with tag or nested value keys, and falls back to a
 * plain FluidStackJS. Matching compares stacks directly or checks tag membership. The toJson
 * variants let callers choose the key names a recipe format expects.
 */
package com.weldaza.tsmodify.kubejs.fluid;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.architectury.fluid.FluidStack;
import dev.latvian.mods.kubejs.fluid.FluidLike;
import dev.latvian.mods.kubejs.fluid.FluidStackJS;
import dev.latvian.mods.kubejs.fluid.InputFluid;
import dev.latvian.mods.kubejs.util.MapJS;
import dev.latvian.mods.kubejs.util.UtilsJS;
import dev.latvian.mods.rhino.Wrapper;
import dev.latvian.mods.rhino.mod.util.JsonSerializable;

import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/// A fluid ingredient for KubeJS scripts that matches either a fluid tag
/// or a single fluid stack.
@SuppressWarnings("deprecation")
public final class FluidIngredientJS implements InputFluid, JsonSerializable {
    /**
     * Checked in this order, so when both 'tag' and 'fluid_tag' are present the 'tag' entry wins.
     */
    private static final String[] TAG_KEYS = { "tag", "fluidTag", "fluid_tag" };
    /**
     * A value under one of these keys only counts when isFluidIngredient finds it tag-like, as in
     * {ingredient: '#forge:oil', amount: 500}.
     */
    private static final String[] VALUE_KEYS = { "value", "ingredient" };

    private final ResourceLocation tag;
    private final FluidStackJS stack;
    /**
     * Read only for tag ingredients; for stack ingredients kjs$getAmount reads the live stack
     * amount instead.
     */
    private final long amount;

    private FluidIngredientJS(ResourceLocation tag, long amount) {
        this.tag = Objects.requireNonNull(tag, "tag");
        this.stack = null;
        this.amount = amount;
    }

    private FluidIngredientJS(FluidStackJS stack) {
        this.tag = null;
        this.stack = Objects.requireNonNull(stack, "stack");
        this.amount = stack.kjs$getAmount();
    }

    /**
     * Without an override, tag forms take their amount from an 'amount' or 'count' entry, or one
     * bucket if neither is present.
     */
    public static FluidIngredientJS of(Object value) {
        return ofInternal(value, null);
    }

    public static FluidIngredientJS of(Object value, long amount) {
        return ofInternal(value, amount);
    }

    public static FluidIngredientJS tag(Object tag) {
        return tag(tag, FluidStack.bucketAmount());
    }

    public static FluidIngredientJS tag(Object tag, long amount) {
        return new FluidIngredientJS(parseTag(tag), amount);
    }

    /**
     * Only tag-like values qualify: 'minecraft:water' returns false, while '#minecraft:water' or
     * an object with a tag key returns true. Any existing FluidIngredientJS qualifies, including a
     * stack-based one.
     */
    public static boolean isFluidIngredient(Object value) {
        value = unwrap(value);
        if (value instanceof FluidIngredientJS || value instanceof TagKey<?>) {
            return true;
        }

        if (value instanceof JsonElement element) {
            if (element.isJsonPrimitive()) {
                return isTagString(element.getAsString());
            }
            return element.isJsonObject() && hasTagKey(element.getAsJsonObject());
        }

        if (value instanceof CharSequence text) {
            return isTagString(text.toString());
        }

        var map = MapJS.of(value);
        return map != null && (findMapValue(map, TAG_KEYS) != null || isNestedTagValue(map));
    }

    public ResourceLocation getTag() {
        return tag;
    }

    /**
     * Gives an empty string rather than null for stack ingredients.
     */
    public String getTagId() {
        return tag == null ? "" : tag.toString();
    }

    public long getAmount() {
        return kjs$getAmount();
    }

    @Override
    public long kjs$getAmount() {
        return stack == null ? amount : stack.kjs$getAmount();
    }

    @Override
    public FluidIngredientJS kjs$copy(long amount) {
        if (stack != null) {
            return new FluidIngredientJS(stack.withAmount(amount));
        }
        return new FluidIngredientJS(tag, amount);
    }

    public FluidIngredientJS withAmount(long amount) {
        return kjs$copy(amount);
    }

    @Override
    public boolean matches(FluidLike other) {
        // A stack ingredient facing a tag ingredient hands off to that tag ingredient, so both
        // directions end in the same tag-membership check on the stack.
        if (stack != null) {
            if (other instanceof FluidIngredientJS otherIngredient) {
                if (otherIngredient.stack != null) {
                    return stack.matches(otherIngredient.stack);
                }
                return otherIngredient.matches(stack);
            }
            return stack.matches(other);
        }

        // Two tag ingredients match only when their tag IDs are equal; amounts are not compared.
        if (other instanceof FluidIngredientJS otherIngredient) {
            if (otherIngredient.tag != null) {
                return tag.equals(otherIngredient.tag);
            }
            return otherIngredient.stack != null && matches(otherIngredient.stack);
        }

        if (other instanceof FluidStackJS fluidStack) {
            return fluidStack.hasTag(tag);
        }

        // Any other value is converted to a stack first, and an empty stack never matches.
        var otherStack = FluidStackJS.of(other);
        return !otherStack.kjs$isEmpty() && otherStack.hasTag(tag);
    }

    public boolean test(Object value) {
        // Parsed with no amount override, so '#minecraft:water' becomes a tag ingredient and is
        // compared by tag equality.
        var ingredient = ofInternal(value, null);
        return matches(ingredient);
    }

    public JsonObject toJson() {
        return toJson("tag", "amount");
    }

    public JsonObject toJson(String tagKey) {
        return toJson(tagKey, "amount");
    }

    /**
     * Stack ingredients ignore both key names and return the stack's own JSON. Tag 'forge:oil' at
     * 250 gives {"tag":"forge:oil","amount":250}, or {"fluid_tag":...} when tagKey is 'fluid_tag'.
     */
    public JsonObject toJson(String tagKey, String amountKey) {
        if (stack != null) {
            return stack.toJson();
        }

        var json = new JsonObject();
        json.addProperty(tagKey, tag.toString());
        json.addProperty(amountKey, amount);
        return json;
    }

    @Override
    public JsonElement toJsonJS() {
        return toJson();
    }

    public JsonObject toNestedJson() {
        return toNestedJson("ingredient", "tag", "amount");
    }

    public JsonObject toNestedJson(String ingredientKey) {
        return toNestedJson(ingredientKey, "tag", "amount");
    }

    /**
     * Puts the amount at the outer level and the tag or stack JSON under ingredientKey, so tag
     * 'forge:oil' at 500 gives {"amount":500,"ingredient":{"tag":"forge:oil"}}.
     */
    public JsonObject toNestedJson(String ingredientKey, String tagKey, String amountKey) {
        var json = new JsonObject();
        json.addProperty(amountKey, kjs$getAmount());
        json.add(ingredientKey, toTagJson(tagKey));
        return json;
    }

    public JsonObject toTagJson() {
        return toTagJson("tag");
    }

    public JsonObject toTagJson(String tagKey) {
        if (stack != null) {
            return stack.toJson();
        }

        var json = new JsonObject();
        json.addProperty(tagKey, tag.toString());
        return json;
    }

    @Override
    public String toString() {
        if (stack != null) {
            return stack.toString();
        }
        // Prints in a form that of(value, amount) accepts, such as
        // FluidIngredient.of('#forge:oil', 250).
        return "FluidIngredient.of('#" + tag + "', " + amount + ")";
    }

    private static FluidIngredientJS ofInternal(Object value, Long amountOverride) {
        value = unwrap(value);

        // An existing ingredient is returned as is with no override and is copied with the new
        // amount otherwise.
        if (value instanceof FluidIngredientJS ingredient) {
            return amountOverride == null ? ingredient : ingredient.withAmount(amountOverride);
        }

        if (value instanceof TagKey<?> forgeTag) {
            return tag(forgeTag.f_203868_(), amountOrDefault(amountOverride, FluidStack.bucketAmount()));
        }

        if (value instanceof JsonElement element) {
            return fromJson(element, amountOverride);
        }

        // Strings without a leading '#' fall through to the map and stack branches.
        if (value instanceof CharSequence text && isTagString(text.toString())) {
            return tag(text.toString(), amountOrDefault(amountOverride, FluidStack.bucketAmount()));
        }

        var map = MapJS.of(value);
        if (map != null) {
            // A map with neither a tag key nor a tag-like nested value yields null here and is
            // then parsed as a fluid stack.
            var mapIngredient = fromMap(map, amountOverride);

            if (mapIngredient != null) {
                return mapIngredient;
            }
        }

        if (amountOverride == null) {
            return new FluidIngredientJS(FluidStackJS.of(value));
        }

        // With an override, the parsed stack's amount is set in place before it is wrapped.
        var fluidStack = FluidStackJS.of(value);
        fluidStack.setAmount(amountOverride);
        return new FluidIngredientJS(fluidStack);
    }

    private static FluidIngredientJS fromJson(JsonElement json, Long amountOverride) {
        if (json.isJsonPrimitive() && isTagString(json.getAsString())) {
            return tag(json.getAsString(), amountOrDefault(amountOverride, FluidStack.bucketAmount()));
        }

        // Non-tag primitives and arrays are parsed as fluid stacks; with an override the
        // primitive's string is run through ofInternal again so the amount can be applied.
        if (!json.isJsonObject()) {
            return amountOverride == null
                    ? new FluidIngredientJS(FluidStackJS.fromJson(json))
                    : ofInternal(json.getAsString(), amountOverride);
        }

        var object = json.getAsJsonObject();
        var explicitTag = findJsonValue(object, TAG_KEYS);
        if (explicitTag != null) {
            // An override beats the object's amount or count, which beats one bucket:
            // {tag:'forge:oil', count:500} gives 500 when there is no override.
            long amount = amountOrDefault(amountOverride, amountFromJson(object, FluidStack.bucketAmount()));
            return tag(explicitTag, amount);
        }

        var nestedValue = findJsonValue(object, VALUE_KEYS);
        if (nestedValue != null && isFluidIngredient(nestedValue)) {
            long amount = amountOrDefault(amountOverride, amountFromJson(object, FluidStack.bucketAmount()));
            // The outer amount is passed down as an override, replacing any amount inside the
            // nested value.
            return ofInternal(nestedValue, amount);
        }

        // Objects with neither key are treated as fluid stack JSON; with an override the parsed
        // stack goes back through ofInternal to take the amount.
        return amountOverride == null
                ? new FluidIngredientJS(FluidStackJS.fromJson(json))
                : ofInternal(FluidStackJS.fromJson(json), amountOverride);
    }

    /**
     * Mirrors the object branch of fromJson but returns null instead of a stack, so ofInternal can
     * try the stack path.
     */
    private static FluidIngredientJS fromMap(Map<?, ?> map, Long amountOverride) {
        var explicitTag = findMapValue(map, TAG_KEYS);
        if (explicitTag != null) {
            long amount = amountOrDefault(amountOverride, amountFromMap(map, FluidStack.bucketAmount()));
            return tag(explicitTag, amount);
        }

        var nestedValue = findMapValue(map, VALUE_KEYS);
        if (nestedValue != null && isFluidIngredient(nestedValue)) {
            long amount = amountOrDefault(amountOverride, amountFromMap(map, FluidStack.bucketAmount()));
            return ofInternal(nestedValue, amount);
        }

        return null;
    }

    private static boolean isNestedTagValue(Map<?, ?> map) {
        var nestedValue = findMapValue(map, VALUE_KEYS);
        return nestedValue != null && isFluidIngredient(nestedValue);
    }

    /**
     * Accepts a TagKey or any value whose string form is a tag ID, with or without '#' and
     * surrounding spaces: ' #forge:oil ' parses as forge:oil.
     */
    private static ResourceLocation parseTag(Object value) {
        value = unwrap(value);

        if (value instanceof TagKey<?> forgeTag) {
            return forgeTag.f_203868_();
        }

        var text = asString(value).trim();
        if (text.startsWith("#")) {
            text = text.substring(1);
        }
        return ResourceLocation.parse(text);
    }

    /**
     * A JSON null under 'amount' counts as absent, so 'count' is tried next; reading as a string
     * lets both 500 and "500" parse.
     */
    private static long amountFromJson(JsonObject object, long fallback) {
        JsonElement element = object.get("amount");
        if (element == null || element.isJsonNull()) {
            element = object.get("count");
        }
        return element == null || element.isJsonNull() ? fallback : UtilsJS.parseLong(element.getAsString(), fallback);
    }

    /**
     * Map.get returns null both for a missing key and for a null value, so either case falls
     * through to 'count'.
     */
    private static long amountFromMap(Map<?, ?> map, long fallback) {
        Object value = map.get("amount");
        if (value == null) {
            value = map.get("count");
        }
        return value == null ? fallback : UtilsJS.parseLong(value, fallback);
    }

    private static long amountOrDefault(Long amount, long fallback) {
        return amount == null ? fallback : amount;
    }

    private static boolean hasTagKey(JsonObject object) {
        return findJsonValue(object, TAG_KEYS) != null;
    }

    private static JsonElement findJsonValue(JsonObject object, String[] keys) {
        for (var key : keys) {
            var value = object.get(key);
            if (value != null && !value.isJsonNull()) {
                return value;
            }
        }
        return null;
    }

    private static Object findMapValue(Map<?, ?> map, String[] keys) {
        for (var key : keys) {
            var value = map.get(key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Leading spaces are ignored, so ' #forge:oil' counts as a tag string.
     */
    private static boolean isTagString(String value) {
        return value.trim().startsWith("#");
    }

    private static String asString(Object value) {
        value = unwrap(value);

        if (value instanceof JsonElement element) {
            return element.isJsonPrimitive() ? element.getAsString() : element.toString();
        }

        return String.valueOf(value);
    }

    private static Object unwrap(Object value) {
        // Loops because an unwrapped value can itself be another Rhino wrapper.
        while (value instanceof Wrapper wrapper) {
            value = wrapper.unwrap();
        }
        return value;
    }
}
