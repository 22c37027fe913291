// Stand-in for Minecraft's AbstractArrow: only what this project calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    private boolean inGround;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }

    /** An arrow inside a solid block has hit it and stays stuck there. */
    @Override public void tick() {
        super.tick();
        if (!level().getBlockState(blockPosition()).isAir()) inGround = true;
    }
}
