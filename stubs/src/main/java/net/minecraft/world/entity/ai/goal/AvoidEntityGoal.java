// Stand-in for Minecraft's AvoidEntityGoal: only what this project calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

public class AvoidEntityGoal<T extends LivingEntity> extends Goal {
    protected final PathfinderMob mob;
    protected final Class<T> avoidClass;
    protected final float maxDist;
    protected final double walkSpeedModifier;
    protected final double sprintSpeedModifier;
    protected final Predicate<LivingEntity> avoidPredicate;
    protected T toAvoid;

    public AvoidEntityGoal(PathfinderMob mob, Class<T> avoidClass, float maxDist, double walkSpeedModifier,
                           double sprintSpeedModifier, Predicate<LivingEntity> avoidPredicate) {
        this.mob = mob;
        this.avoidClass = avoidClass;
        this.maxDist = maxDist;
        this.walkSpeedModifier = walkSpeedModifier;
        this.sprintSpeedModifier = sprintSpeedModifier;
        this.avoidPredicate = avoidPredicate;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override public boolean canUse() {
        // Takes the first match found, where Minecraft takes the nearest one.
        toAvoid = mob.level().getEntitiesOfClass(avoidClass, mob.getBoundingBox().inflate(maxDist, 3, maxDist),
                e -> e != mob && avoidPredicate.test(e)).stream().findFirst().orElse(null);
        return toAvoid != null;
    }

    @Override public void start() {
        double dx = mob.getX() - toAvoid.getX(), dz = mob.getZ() - toAvoid.getZ();
        double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
        // Flees in a straight line at walking speed only; Minecraft picks a random reachable spot
        // away and switches to the sprint modifier within 7 blocks of the threat.
        mob.getNavigation().moveTo(mob.getX() + dx / len * maxDist, mob.getY(), mob.getZ() + dz / len * maxDist, walkSpeedModifier);
    }

    @Override public boolean canContinueToUse() { return !mob.getNavigation().isDone(); }

    @Override public void stop() { toAvoid = null; }
}
