// Stand-in for Minecraft's EntityTypeTest: only what this project calls.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) {
        return new EntityTypeTest<>() {
            @Override public T tryCast(B entity) { return type.isInstance(entity) ? type.cast(entity) : null; }
            @Override public Class<? extends B> getBaseClass() { return type; }
        };
    }

    /** The entity as {@code T}, or null when it is not one. */
    T tryCast(B entity);

    Class<? extends B> getBaseClass();
}
