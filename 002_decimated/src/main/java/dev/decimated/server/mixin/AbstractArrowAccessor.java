package dev.decimated.server.mixin;

import net.minecraft.world.entity.projectile.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for the vanilla {@code AbstractArrow.inGround} field, the
 * per-projectile "has landed" flag.
 */
@Mixin(AbstractArrow.class)
public interface AbstractArrowAccessor {
    /**
     * The string must match the field name exactly, and the decimated$ prefix keeps this getter
     * from clashing with other methods.
     */
    @Accessor("inGround")
    boolean decimated$isInGround();
}
