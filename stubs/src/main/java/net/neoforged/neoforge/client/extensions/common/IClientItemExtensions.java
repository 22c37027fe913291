// Stand-in for NeoForge's IClientItemExtensions: only what this project calls.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.ItemStack;

/** An item's client-side extras: here its own renderer (none by default). */
public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {};

    /** The extensions registered for the stack's item through RegisterClientExtensionsEvent, else DEFAULT. */
    static IClientItemExtensions of(ItemStack stack) {
        return RegisterClientExtensionsEvent.ITEMS.getOrDefault(stack.getItem(), DEFAULT);
    }

    default BlockEntityWithoutLevelRenderer getCustomRenderer() { return null; }
}
