// Stand-in for Minecraft's CompoundTag: only what this project calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Holds plain Java values (numbers, strings, UUIDs) and nested tags by key. */
public class CompoundTag implements Tag {
    /**
     * Values are kept as plain Java objects (an Integer, a String, a UUID) rather than the
     * per-type tag objects Minecraft stores, so get returns null for such keys where Minecraft
     * would return, for example, an IntTag.
     */
    final Map<String, Object> values = new LinkedHashMap<>();

    @Override public byte getId() { return TAG_COMPOUND; }

    public Set<String> getAllKeys() { return values.keySet(); }
    public int size() { return values.size(); }
    public boolean isEmpty() { return values.isEmpty(); }
    public boolean contains(String key) { return values.containsKey(key); }
    public void remove(String key) { values.remove(key); }

    public Tag put(String key, Tag tag) {
        Object old = values.put(key, tag);
        return old instanceof Tag t ? t : null;
    }
    public void putString(String key, String v) { values.put(key, v); }
    public void putInt(String key, int v) { values.put(key, v); }
    public void putLong(String key, long v) { values.put(key, v); }
    public void putFloat(String key, float v) { values.put(key, v); }
    public void putDouble(String key, double v) { values.put(key, v); }
    public void putBoolean(String key, boolean v) { values.put(key, v ? (byte) 1 : (byte) 0); }
    public void putUUID(String key, UUID v) { values.put(key, v); }

    private Number number(String key) { return values.get(key) instanceof Number n ? n : 0; }
    public int getInt(String key) { return number(key).intValue(); }
    public long getLong(String key) { return number(key).longValue(); }
    public float getFloat(String key) { return number(key).floatValue(); }
    public double getDouble(String key) { return number(key).doubleValue(); }
    public boolean getBoolean(String key) { return number(key).byteValue() != 0; }
    public String getString(String key) { return values.get(key) instanceof String s ? s : ""; }
    public boolean hasUUID(String key) { return values.get(key) instanceof UUID; }
    public UUID getUUID(String key) { return (UUID) values.get(key); }
    public Tag get(String key) { return values.get(key) instanceof Tag t ? t : null; }
    public CompoundTag getCompound(String key) { return values.get(key) instanceof CompoundTag t ? t : new CompoundTag(); }
    public ListTag getList(String key, int elementType) {
        return values.get(key) instanceof ListTag t && (t.isEmpty() || t.getElementType() == elementType) ? t : new ListTag();
    }

    /**
     * Nested compounds are replaced whole, whereas Minecraft merges a compound into an existing
     * compound under the same key.
     */
    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Object> e : other.values.entrySet()) {
            values.put(e.getKey(), e.getValue() instanceof Tag t ? t.copy() : e.getValue());
        }
        return this;
    }

    @Override public CompoundTag copy() { return new CompoundTag().merge(this); }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag t && t.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
    @Override public String toString() { return values.toString(); }
}
