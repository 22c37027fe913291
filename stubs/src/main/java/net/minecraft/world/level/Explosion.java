// Stand-in for Minecraft's Explosion: only what this project calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final boolean fire;

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean fire) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.fire = fire;
    }

    public Vec3 center() { return new Vec3(x, y, z); }
    public float radius() { return radius; }
    public boolean fire() { return fire; }
    public Level level() { return level; }
    public Entity getDirectSourceEntity() { return source; }

    /** Who caused it: the source itself if living, or the owner of a projectile. */
    public LivingEntity getIndirectSourceEntity() {
        // Primed TNT is not traced to whoever lit it, unlike Minecraft, where the explosion
        // credits the TNT's owner.
        if (source instanceof LivingEntity living) return living;
        if (source instanceof Projectile p && p.getOwner() instanceof LivingEntity owner) return owner;
        return null;
    }
}
