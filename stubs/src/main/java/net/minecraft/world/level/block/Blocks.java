// Stand-in for Minecraft's Blocks: only what this project calls.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    public static final Block AIR = register("air", new Block(false, true, Fluids.EMPTY));
    public static final Block STONE = register("stone", new Block());
    public static final Block BEDROCK = register("bedrock", new Block());
    public static final Block BARRIER = register("barrier", new Block());
    public static final Block CHEST = register("chest", new ChestBlock());
    public static final Block COBWEB = register("cobweb", new Block(false, false, Fluids.EMPTY));
    public static final Block HEAVY_WEIGHTED_PRESSURE_PLATE = register("heavy_weighted_pressure_plate", new Block(false, false, Fluids.EMPTY));
    public static final Block LIGHT_WEIGHTED_PRESSURE_PLATE = register("light_weighted_pressure_plate", new Block(false, false, Fluids.EMPTY));
    public static final Block ICE = register("ice", new Block());
    public static final Block WATER = register("water", new Block(false, true, Fluids.WATER));
    public static final Block LAVA = register("lava", new Block(false, true, Fluids.LAVA));
    public static final Block LIGHT = register("light", new Block(false, true, Fluids.EMPTY));
    public static final Block PLAYER_HEAD = register("player_head", new Block(false, false, Fluids.EMPTY));
    public static final Block TARGET = register("target", new Block());
    public static final Block RED_BED = register("red_bed", new BedBlock());

    private Blocks() {}

    private static Block register(String name, Block block) {
        BuiltInRegistries.BLOCK.add(ResourceLocation.withDefaultNamespace(name), block);
        return block;
    }
}
