// Stand-in for Minecraft's BedBlock: only what this project calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** A bed: used, the player tries to sleep in it and is told on the action bar why not, where the game has words for it. */
public class BedBlock extends Block {
    @Override public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide) return InteractionResult.CONSUME;
        Player.BedSleepingProblem problem = ((ServerPlayer) player).startSleepInBed(pos);
        // The reasons are fixed English text here; Minecraft sends each problem's translatable
        // message instead.
        String message = problem == null ? null : switch (problem) {
            case NOT_POSSIBLE_NOW -> "You can sleep only at night or during thunderstorms";
            case NOT_SAFE -> "You may not rest now; there are monsters nearby";
            default -> null;
        };
        if (message != null) player.displayClientMessage(Component.literal(message), true);
        return InteractionResult.SUCCESS;
    }
}
