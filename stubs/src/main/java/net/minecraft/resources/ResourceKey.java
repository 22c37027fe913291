// Stand-in for Minecraft's ResourceKey: only what this project calls.
package net.minecraft.resources;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;

public final class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
    private final ResourceLocation registryName;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registryName, ResourceLocation location) {
        this.registryName = registryName;
        this.location = location;
    }

    /** Forge 1.20.1's form: a key named only by its location. */
    public ResourceKey(ResourceLocation location) {
        // Minecraft's constructor is private; this one skips the interning in create, so its key
        // is a new object, equal to but not the same as the interned one.
        this(ResourceLocation.withDefaultNamespace("root"), location);
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> of(ResourceLocation registryName, ResourceLocation location) {
        return (ResourceKey<T>) VALUES.computeIfAbsent(registryName + " / " + location, k -> new ResourceKey<>(registryName, location));
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return of(registry.location, location);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation location) {
        return of(ResourceLocation.withDefaultNamespace("root"), location);
    }

    public ResourceLocation location() { return location; }
    public ResourceLocation registry() { return registryName; }
    public ResourceLocation m_135782_() { return location; }

    @Override public String toString() { return "ResourceKey[" + registryName + " / " + location + "]"; }
    @Override public boolean equals(Object o) {
        return o instanceof ResourceKey<?> k && k.registryName.equals(registryName) && k.location.equals(location);
    }
    @Override public int hashCode() { return Objects.hash(registryName, location); }
}
