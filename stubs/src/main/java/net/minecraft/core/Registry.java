// Stand-in for Minecraft's Registry: only what this project calls.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A plain id-to-value map; the stand-in has one kind of registry. */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new java.util.IdentityHashMap<>();

    private final ResourceLocation defaultId;

    /** A registry; with a default id, lookups of unknown ids answer the default entry (as the item registry answers air). */
    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.add(id, value);
        return value;
    }

    public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return registry.add(id, value);
    }

    /**
     * A repeated id or value silently replaces the earlier entry here, while Minecraft's
     * registries reject duplicates and refuse new entries once frozen.
     */
    public synchronized Holder.Reference<T> add(ResourceLocation id, T value) {
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byId.put(id, holder);
        byValue.put(value, holder);
        return holder;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    public ResourceLocation getKey(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h != null ? h.key().location() : defaultId;
    }

    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    public T get(ResourceLocation id) {
        Holder.Reference<T> h = id == null ? null : byId.get(id);
        if (h == null && defaultId != null) h = byId.get(defaultId);
        return h == null ? null : h.value();
    }

    public T get(ResourceKey<T> key) { return get(key.location()); }

    public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(byId.get(id)).map(Holder.Reference::value); }

    public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }

    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return Optional.ofNullable(byId.get(id)); }

    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key) { return getHolder(key.location()); }

    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h != null ? h : Holder.direct(value);
    }

    public Set<ResourceLocation> keySet() { return byId.keySet(); }

    public int size() { return byId.size(); }

    @Override public java.util.Iterator<T> iterator() {
        return byId.values().stream().map(Holder.Reference::value).iterator();
    }
}
