// Stand-in for NeoForge's AttachmentType: only what this project calls.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.common.util.INBTSerializable;

public final class AttachmentType<T> {
    private final Supplier<T> defaultValue;
    private final boolean serializable;
    private final boolean copyOnDeath;

    private AttachmentType(Supplier<T> defaultValue, boolean serializable, boolean copyOnDeath) {
        this.defaultValue = defaultValue;
        this.serializable = serializable;
        this.copyOnDeath = copyOnDeath;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) { return new Builder<>(defaultValue, false); }

    public static <S extends INBTSerializable<H>, H extends Tag> Builder<S> serializable(Supplier<S> defaultValue) {
        return new Builder<>(defaultValue, true);
    }

    public T createDefault() { return defaultValue.get(); }
    public boolean isSerializable() { return serializable; }
    public boolean copiesOnDeath() { return copyOnDeath; }

    public static class Builder<T> {
        private final Supplier<T> defaultValue;
        private final boolean serializable;
        private boolean copyOnDeath;

        private Builder(Supplier<T> defaultValue, boolean serializable) {
            this.defaultValue = defaultValue;
            this.serializable = serializable;
        }

        /**
         * Sets the flag even when the type has no serializer; NeoForge's builder throws an
         * IllegalStateException in that case.
         */
        public Builder<T> copyOnDeath() {
            copyOnDeath = true;
            return this;
        }

        public AttachmentType<T> build() { return new AttachmentType<>(defaultValue, serializable, copyOnDeath); }
    }
}
