// Stand-in for Minecraft's ChestBlock: only what this project calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ChestBlock extends Block implements EntityBlock {
    public ChestBlock() { super(false, false, net.minecraft.world.level.material.Fluids.EMPTY); }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new ChestBlockEntity(pos, state); }

    /** Opens the chest's menu; its loot table, if any, is rolled as the menu is made (the first opening). */
    @Override public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Opens on either side as a single three-row chest, with no client early return,
        // double-chest joining or blocked-lid check as in Minecraft.
        if (!(level.getBlockEntity(pos) instanceof ChestBlockEntity chest)) return InteractionResult.PASS;
        player.openMenu(new SimpleMenuProvider((id, inventory, p) -> {
            chest.unpackLootTable(p);
            return ChestMenu.threeRows(id, inventory, chest);
        }, Component.translatable("container.chest")));
        return InteractionResult.CONSUME;
    }
}
