// Stand-in for Minecraft's Camera: only what this project calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

/** Where the view is: the entity it follows, its position, whether it is detached. */
public class Camera {
    public Entity entity;
    public Vec3 position = Vec3.ZERO;
    public boolean detached;
    public FogType fluidInCamera = FogType.NONE;

    public Entity getEntity() { return entity; }
    public Vec3 getPosition() { return position; }
    public boolean isDetached() { return detached; }
    public FogType getFluidInCamera() { return fluidInCamera; }
}
