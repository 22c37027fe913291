// Stand-in for Minecraft's PathNavigation: only what this project calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Walks the mob straight towards its destination, a little each tick. */
public class PathNavigation {
    private final Mob mob;
    private Vec3 destination;
    private double speed;

    public PathNavigation(Mob mob) { this.mob = mob; }

    /**
     * Always returns true and builds no path; Minecraft returns false when no path is found.
     */
    public boolean moveTo(double x, double y, double z, double speed) {
        this.destination = new Vec3(x, y, z);
        this.speed = speed;
        return true;
    }

    public boolean moveTo(Entity entity, double speed) { return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed); }

    public void stop() { destination = null; }

    public boolean isDone() { return destination == null; }

    public void tick() {
        if (destination == null) return;
        Vec3 to = destination.subtract(mob.position());
        double step = speed * 0.2;
        if (to.length() <= step) {
            mob.setPos(destination);
            destination = null;
        } else {
            mob.setPos(mob.position().add(to.normalize().scale(step)));
        }
    }
}
