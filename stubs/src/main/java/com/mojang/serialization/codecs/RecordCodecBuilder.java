// Stand-in for DataFixerUpper's RecordCodecBuilder: only what this project calls.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.kinds.App;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.function.Function;

public final class RecordCodecBuilder {
    private RecordCodecBuilder() {}

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        return new MapCodec<>(builder.apply(new Instance<>()));
    }

    /** The kind of record builders for {@code O}. */
    public static final class Mu<O> {
        private Mu() {}
    }

    public static final class Instance<O> {
    }

    /** A record constructor together with the field (name, codec, getter) it is built from. */
    public record Built<F, T1, R>(Function<T1, R> constructor, String name, Codec<T1> codec, Function<?, T1> getter) implements App<F, R> {
    }
}
