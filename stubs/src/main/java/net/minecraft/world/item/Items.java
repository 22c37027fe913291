// Stand-in for Minecraft's Items: only what this project calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = registerBlock("air", Blocks.AIR);
    public static final Item ARROW = register("arrow", new Item.Properties());
    public static final Item BARRIER = registerBlock("barrier", Blocks.BARRIER);
    public static final Item CHEST = registerBlock("chest", Blocks.CHEST);
    public static final Item CHARCOAL = register("charcoal", new Item.Properties());
    public static final Item COAL = register("coal", new Item.Properties());
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new Item.Properties().stacksTo(1));
    /**
     * Neither apple has a food component here, so unlike in the game they cannot be eaten.
     */
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", new Item.Properties());
    public static final Item FLINT = register("flint", new Item.Properties());
    public static final Item GLASS_BOTTLE = register("glass_bottle", new Item.Properties());
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item.Properties());
    /**
     * These are plain items, without the hoe or sword behaviour and attack modifiers of the game's
     * tool classes.
     */
    public static final Item GOLDEN_HOE = register("golden_hoe", new Item.Properties().durability(32));
    public static final Item GOLD_NUGGET = register("gold_nugget", new Item.Properties());
    public static final Item GRAY_STAINED_GLASS_PANE = register("gray_stained_glass_pane", new Item.Properties());
    public static final Item LEATHER = register("leather", new Item.Properties());
    public static final Item LEATHER_HELMET = register("leather_helmet", new Item.Properties().durability(55));
    public static final Item LEATHER_CHESTPLATE = register("leather_chestplate", new Item.Properties().durability(80));
    public static final Item LEATHER_LEGGINGS = register("leather_leggings", new Item.Properties().durability(75));
    public static final Item LEATHER_BOOTS = register("leather_boots", new Item.Properties().durability(65));
    public static final Item PAPER = register("paper", new Item.Properties());
    public static final Item POTION = register("potion", new Item.Properties().stacksTo(1));
    public static final Item STICK = register("stick", new Item.Properties());
    public static final Item STONE_SWORD = register("stone_sword", new Item.Properties().durability(131));
    public static final Item STRING = register("string", new Item.Properties());
    public static final Item WRITABLE_BOOK = register("writable_book", new Item.Properties().stacksTo(1));

    private Items() {}

    private static Item register(String name, Item.Properties properties) {
        Item item = new Item(properties);
        BuiltInRegistries.ITEM.add(ResourceLocation.withDefaultNamespace(name), item);
        return item;
    }

    private static Item registerBlock(String name, Block block) {
        BlockItem item = new BlockItem(block, new Item.Properties());
        BuiltInRegistries.ITEM.add(ResourceLocation.withDefaultNamespace(name), item);
        return item;
    }
}
