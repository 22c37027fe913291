// Stand-in for NeoForge's DeferredHolder: only what this project calls.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A registry entry by id; its value is made once, on registration or first use. */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    private final ResourceKey<R> key;
    private final Supplier<? extends T> factory;
    private T value;

    DeferredHolder(ResourceKey<R> key, Supplier<? extends T> factory) {
        this.key = key;
        this.factory = factory;
    }

    /**
     * Calls the factory on first use, even before registration; NeoForge's holder only reads the
     * registry and throws while unbound.
     */
    @Override public synchronized T get() {
        if (value == null) value = factory.get();
        return value;
    }

    @Override public R value() { return get(); }
    @Override public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }
    public ResourceKey<R> getKey() { return key; }
    public ResourceLocation getId() { return key.location(); }
    public boolean isBound() { return value != null; }

    void bind(Registry<R> registry) {
        if (registry.getOptional(key.location()).isEmpty()) registry.add(key.location(), get());
    }

    @Override public String toString() { return "DeferredHolder{" + key + "}"; }
}
