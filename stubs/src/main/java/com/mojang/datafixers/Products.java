// Stand-in for DataFixerUpper's Products: only what this project calls.
package com.mojang.datafixers;

import com.mojang.datafixers.kinds.App;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;

public interface Products {
    /** One field of a record codec (its name, its codec, its getter), ready to be applied to the record's constructor. */
    record P1<F, T1>(String name, Codec<T1> codec, Function<?, T1> getter) {
        @SuppressWarnings("unchecked")
        public <R> App<F, R> apply(RecordCodecBuilder.Instance<?> instance, Function<T1, R> constructor) {
            return (App<F, R>) new RecordCodecBuilder.Built<>(constructor, name, codec, getter);
        }
    }
}
