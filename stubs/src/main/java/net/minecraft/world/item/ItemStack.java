// Stand-in for Minecraft's ItemStack: only what this project calls.
package net.minecraft.world.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    /** Saves id, count and the saved components, e.g. {"id":"minecraft:stone","count":2,"components":{...}}. */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            if (stack.isEmpty()) return DataResult.error(() -> "Item must not be minecraft:air");
            Map<String, T> map = new LinkedHashMap<>();
            map.put("id", ops.createString(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()));
            map.put("count", ops.createInt(stack.getCount()));
            Map<String, T> components = new LinkedHashMap<>();
            for (Map.Entry<DataComponentType<?>, Object> e : stack.patch.entrySet()) {
                DataComponentType<?> type = e.getKey();
                // Only components set to a value other than the item's default are saved. A
                // default component removed from the stack is not recorded, so it comes back on
                // reload, whereas the game saves removals as keys starting with !.
                if (type.codec() == null || Objects.equals(stack.item.components().get(type), e.getValue())) continue;
                encodeComponent(ops, type, e.getValue()).result().ifPresent(v ->
                        components.put(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString(), v));
            }
            if (!components.isEmpty()) map.put("components", ops.createMap(components));
            return DataResult.success(ops.createMap(map));
        }

        @Override public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                T id = map.get("id");
                if (id == null) return DataResult.error(() -> "No key id in " + input);
                return ops.getStringValue(id).flatMap(name -> {
                    ResourceLocation key = ResourceLocation.tryParse(name);
                    if (key == null || !BuiltInRegistries.ITEM.containsKey(key)) return DataResult.error(() -> "Unknown item: " + name);
                    // The count is not range-checked here, whereas the game's codec accepts only 1
                    // to 99.
                    int count = map.containsKey("count") ? ops.getNumberValue(map.get("count")).result().map(Number::intValue).orElse(1) : 1;
                    ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(key), count);
                    T components = map.get("components");
                    if (components != null) {
                        // An unknown or unreadable component is skipped here, whereas the game
                        // rejects the whole stack.
                        ops.getMap(components).result().ifPresent(c -> c.forEach((typeName, value) -> {
                            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse(typeName));
                            if (type != null && type.codec() != null) {
                                type.codec().parse(ops, value).result().ifPresent(v -> stack.patch.put(type, v));
                            }
                        }));
                    }
                    return DataResult.success(stack);
                });
            });
        }
    };

    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            return stack.isEmpty() ? DataResult.success(ops.empty()) : CODEC.encodeStart(ops, stack);
        }

        @Override public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            // Any parse failure gives EMPTY here, whereas the game reads only an empty object as
            // EMPTY and reports other failures as errors.
            return DataResult.success(CODEC.parse(ops, input).result().orElse(EMPTY));
        }
    };

    /** Count (0 for empty), then the item id and the saved components as JSON. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                // After the count, the stack is written as JSON text, whereas the game writes the
                // item id and a binary component patch.
                buf.writeVarInt(stack.isEmpty() ? 0 : stack.getCount());
                if (!stack.isEmpty()) buf.writeUtf(CODEC.encodeStart(JsonOps.INSTANCE, stack).getOrThrow().toString());
            },
            buf -> {
                int count = buf.readVarInt();
                if (count <= 0) return EMPTY;
                return CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(buf.readUtf())).result().orElse(EMPTY);
            });

    /**
     * Empty stacks pass through here, whereas the game's non-optional stream codec refuses to
     * write or read them.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = OPTIONAL_STREAM_CODEC;

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> patch;

    private ItemStack(Void empty) {
        this.item = null;
        this.patch = new LinkedHashMap<>();
    }

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        this.patch = new LinkedHashMap<>(this.item == null ? Map.of() : this.item.components());
    }

    @SuppressWarnings("unchecked")
    private static <T, O> DataResult<O> encodeComponent(DynamicOps<O> ops, DataComponentType<T> type, Object value) {
        return type.codec().encodeStart(ops, (T) value);
    }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { grow(-n); }
    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }
    public boolean isStackable() { return getMaxStackSize() > 1; }

    public boolean is(Item item) { return getItem() == item; }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.patch.clear();
        copy.patch.putAll(patch);
        return copy;
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) patch.get(type); }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) { return patch.containsKey(type); }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        return (T) (value == null ? patch.remove(type) : patch.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) { return (T) patch.remove(type); }

    public Map<DataComponentType<?>, Object> getComponents() { return patch; }

    public int getDamageValue() { return Math.max(0, getOrDefault(DataComponents.DAMAGE, 0)); }
    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage()))); }
    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }
    /**
     * The unbreakable component is ignored here, whereas the game also checks it.
     */
    public boolean isDamageableItem() { return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE); }
    public boolean isDamaged() { return isDamageableItem() && getDamageValue() > 0; }

    /** Adds damage; when it reaches the maximum the stack loses one item and {@code onBreak} hears of it. */
    public void hurtAndBreak(int amount, ServerLevel level, LivingEntity entity, Consumer<Item> onBreak) {
        // The full amount is added even for creative players, whereas the game skips them and lets
        // Unbreaking reduce the damage.
        if (!isDamageableItem() || amount <= 0) return;
        int damage = getDamageValue() + amount;
        setDamageValue(damage);
        if (damage >= getMaxDamage()) {
            Item broken = getItem();
            shrink(1);
            onBreak.accept(broken);
            setDamageValue(0);
        }
    }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    public Component getDisplayName() { return Component.literal("[").append(getHoverName()).append("]"); }

    public String getDescriptionId() { return getItem().getDescriptionId(); }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && (a.isEmpty() && b.isEmpty() || a.patch.equals(b.patch));
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    /** The stack as a tag: id, count, and the saved components as JSON text. */
    public Tag save(HolderLookup.Provider registries) {
        // Components are stored here as one JSON string, whereas the game nests them as a compound
        // tag.
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        JsonElement json = CODEC.encodeStart(JsonOps.INSTANCE, this).getOrThrow();
        CompoundTag tag = new CompoundTag();
        tag.putString("id", json.getAsJsonObject().get("id").getAsString());
        tag.putInt("count", count);
        if (json.getAsJsonObject().has("components")) tag.putString("components", json.getAsJsonObject().get("components").toString());
        return tag;
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag compound) || !compound.contains("id")) return Optional.empty();
        com.google.gson.JsonObject json = new com.google.gson.JsonObject();
        json.addProperty("id", compound.getString("id"));
        json.addProperty("count", compound.contains("count") ? compound.getInt("count") : 1);
        if (compound.contains("components")) json.add("components", JsonParser.parseString(compound.getString("components")));
        return CODEC.parse(JsonOps.INSTANCE, json).result();
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
