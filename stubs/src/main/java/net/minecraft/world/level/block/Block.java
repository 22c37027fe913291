// Stand-in for Minecraft's Block: only what this project calls.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public class Block implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3;
    private final BlockState defaultState;
    private final boolean solid;
    private final boolean replaceable;
    private final Fluid fluid;
    Item item;

    public Block(boolean solid, boolean replaceable, Fluid fluid) {
        this.solid = solid;
        this.replaceable = replaceable;
        this.fluid = fluid;
        // Each block has only this one state here; Minecraft builds a state for every combination
        // of the block's properties.
        this.defaultState = new BlockState(this);
    }

    public Block() { this(true, false, Fluids.EMPTY); }

    public BlockState defaultBlockState() { return defaultState; }
    public boolean isSolid() { return solid; }
    public boolean isReplaceable() { return replaceable; }
    public Fluid getFluid() { return fluid; }

    @Override public Item asItem() {
        Item i = item != null ? item : BuiltInRegistries.ITEM.get(BuiltInRegistries.BLOCK.getKey(this));
        return i;
    }

    public net.minecraft.world.InteractionResult useWithoutItem(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
                                                                   net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.BlockHitResult hit) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath();
    }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
