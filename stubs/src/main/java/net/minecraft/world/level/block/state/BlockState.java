// Stand-in for Minecraft's BlockState: only what this project calls.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;

public class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    public Block getBlock() { return block; }
    public boolean is(Block block) { return this.block == block; }
    public boolean isAir() { return block == Blocks.AIR; }
    public boolean isSolid() { return block.isSolid(); }
    public boolean canBeReplaced() { return block.isReplaceable(); }
    public FluidState getFluidState() { return block.getFluid().defaultFluidState(); }
    /** Its map colour: none for air, water for fluids, stone otherwise. */
    public net.minecraft.world.level.material.MapColor getMapColor(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        if (isAir()) return net.minecraft.world.level.material.MapColor.NONE;
        // Any fluid, lava included, maps as water here; Minecraft takes each block's own colour.
        return getFluidState().isEmpty() ? net.minecraft.world.level.material.MapColor.STONE : net.minecraft.world.level.material.MapColor.WATER;
    }

    /** A right-click on the block with nothing its item does there: the block's own use. */
    public net.minecraft.world.InteractionResult useWithoutItem(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player,
                                                                net.minecraft.world.phys.BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    @Override public String toString() { return "Block{" + block + "}"; }
}
