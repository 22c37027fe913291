package dev.decimated.server.mixin;

import net.minecraft.world.entity.Display;
import net.minecraft.world.item.ItemDisplayContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Accessor for {@code Display.ItemDisplay.setItemTransform}, kept
 * separate from {@link DisplayAccessor} (which targets the
 * {@code Display} parent) because the method lives on the
 * {@code Display.ItemDisplay} subclass.
 */
@Mixin(Display.ItemDisplay.class)
public interface ItemDisplayAccessor {
    /**
     * Cast only Display.ItemDisplay instances to this interface. Other Display subclasses, text
     * displays included, do not implement it.
     */
    @Invoker("setItemTransform")
    void decimated$setItemTransform(ItemDisplayContext itemDisplayContext);
}
