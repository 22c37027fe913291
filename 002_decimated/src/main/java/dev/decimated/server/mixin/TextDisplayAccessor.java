package dev.decimated.server.mixin;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Accessor for {@code Display.TextDisplay.setText}. See
 * {@link ItemDisplayAccessor} for the parallel ItemDisplay case.
 */
@Mixin(Display.TextDisplay.class)
public interface TextDisplayAccessor {
    /**
     * The prefixed name keeps this from clashing with any setText method already on the entity.
     */
    @Invoker("setText")
    void decimated$setText(Component text);
}
