// Stand-in for Minecraft's RegistryAccess: only what this project calls.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess BUILT_IN = new RegistryAccess() {};

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        // An unknown key makes a new empty registry here, so this never throws, unlike Minecraft.
        Registry<E> registry = BuiltInRegistries.byKey(key);
        if (registry == null) throw new IllegalStateException("Missing registry: " + key.location());
        return registry;
    }
}
