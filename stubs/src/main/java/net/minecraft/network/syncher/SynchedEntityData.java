// Stand-in for Minecraft's SynchedEntityData: only what this project calls.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An entity's tracked values by accessor id. */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new ConcurrentHashMap<>();
    private final Object entity;
    private final Map<Integer, Object> items;

    private SynchedEntityData(Object entity, Map<Integer, Object> items) {
        this.entity = entity;
        this.items = items;
    }

    /** A new accessor for the class, numbered after those of its superclasses. */
    public static <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        // Minecraft throws once an id passes 254; this stub sets no upper limit.
        int id = ID_COUNTS.merge(owner, 1, Integer::sum) - 1;
        for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) id += ID_COUNTS.getOrDefault(c, 0);
        return new EntityDataAccessor<>(id, serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        if (!items.containsKey(accessor.id())) throw new IllegalArgumentException("Data value id not found: " + accessor.id() + " in " + entity);
        return (T) items.get(accessor.id());
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        if (!items.containsKey(accessor.id())) throw new IllegalArgumentException("Data value id not found: " + accessor.id() + " in " + entity);
        // Only stores the value; when the value changes, Minecraft also marks it dirty and calls
        // the entity's onSyncedDataUpdated, which this stub never does.
        items.put(accessor.id(), value);
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {}

    public static class Builder {
        private final Object entity;
        private final Map<Integer, Object> items = new HashMap<>();

        public Builder(Object entity) { this.entity = entity; }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (items.containsKey(accessor.id())) throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            items.put(accessor.id(), value);
            return this;
        }

        public SynchedEntityData build() { return new SynchedEntityData(entity, items); }
    }
}
