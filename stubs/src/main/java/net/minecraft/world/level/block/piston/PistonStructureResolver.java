// Stand-in for Minecraft's PistonStructureResolver: only what this project calls.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Works out the line of blocks a piston would push (up to 12) and those it would break. */
public class PistonStructureResolver {
    private final Level level;
    private final BlockPos startPos;
    private final Direction pushDirection;
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction pistonDirection, boolean extending) {
        this.level = level;
        this.pushDirection = extending ? pistonDirection : opposite(pistonDirection);
        this.startPos = extending ? pistonPos.relative(pistonDirection) : pistonPos.relative(pistonDirection, 2);
    }

    private static Direction opposite(Direction d) {
        return switch (d) {
            case UP -> Direction.DOWN; case DOWN -> Direction.UP; case NORTH -> Direction.SOUTH;
            case SOUTH -> Direction.NORTH; case EAST -> Direction.WEST; case WEST -> Direction.EAST;
        };
    }

    /**
     * Unlike Minecraft, this stub ignores push reactions, immovable blocks, sticky slime and honey
     * blocks and the world's height limits: any block that is neither air nor replaceable is
     * pushed, up to 12.
     */
    public boolean resolve() {
        toPush.clear();
        toDestroy.clear();
        BlockPos pos = startPos;
        while (true) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) return true;
            if (state.canBeReplaced()) {
                toDestroy.add(pos);
                return true;
            }
            if (toPush.size() >= 12) return false;
            toPush.add(pos);
            pos = pos.relative(pushDirection);
        }
    }

    public List<BlockPos> getToPush() { return toPush; }
    public List<BlockPos> getToDestroy() { return toDestroy; }
    public Direction getPushDirection() { return pushDirection; }
}
