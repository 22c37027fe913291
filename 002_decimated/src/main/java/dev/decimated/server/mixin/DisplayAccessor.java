package dev.decimated.server.mixin;

import com.mojang.math.Transformation;

import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Accessor for the non-public {@code Display.setX} methods, so code
 * outside the entity classes can set a display's transformation, view
 * range, shadow and billboard constraints.
 */
@Mixin(Display.class)
public interface DisplayAccessor {
    /**
     * Each string must name the target method exactly; a mismatch only shows up when the mixin is
     * applied, not at compile time.
     */
    @Invoker("setTransformation")
    void decimated$setTransformation(Transformation transformation);

    /**
     * This calls the setter itself rather than writing a field, so whatever the setter does still
     * runs.
     */
    @Invoker("setViewRange")
    void decimated$setViewRange(float viewRange);

    @Invoker("setShadowRadius")
    void decimated$setShadowRadius(float shadowRadius);

    @Invoker("setShadowStrength")
    void decimated$setShadowStrength(float shadowStrength);

    @Invoker("setBillboardConstraints")
    void decimated$setBillboardConstraints(Display.BillboardConstraints billboardConstraints);
}
