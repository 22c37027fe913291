// Stand-in for Minecraft's LookControl: only what this project calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    private final Mob mob;

    public LookControl(Mob mob) { this.mob = mob; }

    public void setLookAt(Entity entity, float maxYRotSpeed, float maxXRotSpeed) {
        setLookAt(entity.getX(), entity.getEyeY(), entity.getZ());
    }

    /** Turns the mob's head and body to face the point. */
    public void setLookAt(double x, double y, double z) {
        // Turns at once, ignoring the speed limits Minecraft applies per tick.
        double dx = x - mob.getX(), dy = y - mob.getEyeY(), dz = z - mob.getZ();
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90f;
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        mob.setYRot(yaw);
        mob.setXRot(pitch);
        mob.yHeadRot = yaw;
    }
}
