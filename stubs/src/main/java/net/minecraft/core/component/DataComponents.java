// Stand-in for Minecraft's DataComponents: only what this project calls.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.armortrim.ArmorTrim;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.ResolvableProfile;

public final class DataComponents {
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", Codec.INT);
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", Codec.INT);
    public static final DataComponentType<Integer> DAMAGE = register("damage", Codec.INT);
    /**
     * The name is saved as its plain string, so styling is lost; Minecraft saves the full text
     * component, and lore likewise.
     */
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name",
            Codec.STRING.xmap(Component::literal, Component::getString));
    public static final DataComponentType<ItemLore> LORE = register("lore",
            Codec.STRING.listOf().xmap(l -> new ItemLore(l.stream().<Component>map(Component::literal).toList()),
                    lore -> lore.lines().stream().map(Component::getString).toList()));
    public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = register("custom_model_data",
            Codec.INT.xmap(CustomModelData::new, CustomModelData::value));
    /**
     * A null codec makes this and the components below transient in this stub, so they are not
     * saved, though in Minecraft each of these has a codec.
     */
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", null);
    /**
     * On load the tooltip flag is always set to true, and it is dropped on save, unlike
     * Minecraft's codec, which keeps it.
     */
    public static final DataComponentType<DyedItemColor> DYED_COLOR = register("dyed_color",
            Codec.INT.xmap(rgb -> new DyedItemColor(rgb, true), DyedItemColor::rgb));
    public static final DataComponentType<FoodProperties> FOOD = register("food", null);
    public static final DataComponentType<PotionContents> POTION_CONTENTS = register("potion_contents", null);
    public static final DataComponentType<ArmorTrim> TRIM = register("trim", null);
    public static final DataComponentType<ResolvableProfile> PROFILE = register("profile", null);
    public static final DataComponentType<ItemContainerContents> CONTAINER = register("container", null);
    public static final DataComponentType<net.minecraft.world.item.component.ItemAttributeModifiers> ATTRIBUTE_MODIFIERS =
            register("attribute_modifiers", null);

    private DataComponents() {}

    private static <T> DataComponentType<T> register(String name, Codec<T> codec) {
        DataComponentType<T> type = DataComponentType.<T>builder().persistent(codec).build();
        BuiltInRegistries.DATA_COMPONENT_TYPE.add(ResourceLocation.withDefaultNamespace(name), type);
        return type;
    }
}
