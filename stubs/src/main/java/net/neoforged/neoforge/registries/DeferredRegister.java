// Stand-in for NeoForge's DeferredRegister: only what this project calls.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

/** Collects entries of one registry under one namespace; {@link #register(IEventBus)} puts them into the registry. */
public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final List<DeferredHolder<T, ? extends T>> entries = new ArrayList<>();
    private boolean registered;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String namespace) {
        return new DeferredRegister<>(key, namespace);
    }

    public static <T> DeferredRegister<T> create(Registry<T> registry, String namespace) {
        return new DeferredRegister<>(registry.key(), namespace);
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        DeferredHolder<T, I> holder = new DeferredHolder<>(
                ResourceKey.create(registryKey, ResourceLocation.fromNamespaceAndPath(namespace, name)), supplier);
        entries.add(holder);
        // Binds a late entry at once; NeoForge throws IllegalStateException after its
        // RegisterEvent, and IllegalArgumentException on a duplicate name.
        if (registered) holder.bind(BuiltInRegistries.byKey(registryKey));
        return holder;
    }

    public void register(IEventBus bus) {
        if (registered) throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus.");
        registered = true;
        // Binds every entry at once and ignores the bus; NeoForge listens there for RegisterEvent
        // instead.
        Registry<T> registry = BuiltInRegistries.byKey(registryKey);
        for (DeferredHolder<T, ? extends T> holder : entries) holder.bind(registry);
    }

    public Collection<DeferredHolder<T, ? extends T>> getEntries() { return entries; }
    public String getNamespace() { return namespace; }
    public ResourceKey<? extends Registry<T>> getRegistryKey() { return registryKey; }
}
