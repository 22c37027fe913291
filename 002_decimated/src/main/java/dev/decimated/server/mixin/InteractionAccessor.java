package dev.decimated.server.mixin;

import net.minecraft.world.entity.Interaction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Accessor for the non-public {@code Interaction.setX} methods. See
 * {@link DisplayAccessor} for the same-shape case.
 */
@Mixin(Interaction.class)
public interface InteractionAccessor {
    /**
     * Only Interaction entities implement this interface, so casting any other entity to it throws
     * ClassCastException.
     */
    @Invoker("setWidth")
    void decimated$setWidth(float width);

    @Invoker("setHeight")
    void decimated$setHeight(float height);

    @Invoker("setResponse")
    void decimated$setResponse(boolean response);
}
