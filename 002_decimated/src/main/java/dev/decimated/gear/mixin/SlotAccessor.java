/*
 * Setter accessors for Slot's x and y; @Mutable lets them write fields the target declares final.
 */
package dev.decimated.gear.mixin;

import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Slot.class)
public interface SlotAccessor {

    @Mutable
    @Accessor("x")
    void decimated$setX(int x);

    @Mutable
    @Accessor("y")
    void decimated$setY(int y);
}
