// Stand-in for Minecraft's TagKey: only what this project calls.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    /** Forge 1.20.1's form: a tag named only by its location. */
    public TagKey(ResourceLocation location) {
        this(null, location);
    }

    public ResourceLocation f_203868_() {
        return location;
    }

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }
}
