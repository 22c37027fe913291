// Stand-in for DataFixerUpper's MapCodec: only what this project calls.
package com.mojang.serialization;

import com.mojang.datafixers.kinds.App;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** A codec for the fields of a map; the stand-in keeps what the record builder produced. */
public final class MapCodec<A> {
    private final App<?, A> built;

    public MapCodec(App<?, A> built) { this.built = built; }

    public App<?, A> built() { return built; }

    /** Reads a map: its one field through the field's codec, then the record's constructor. */
    @SuppressWarnings("unchecked")
    public Codec<A> codec() {
        var record = (RecordCodecBuilder.Built<?, Object, A>) built;
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                return record.codec().encodeStart(ops, ((java.util.function.Function<A, Object>) record.getter()).apply(input))
                        .map(field -> ops.createMap(java.util.Map.of(record.name(), field)));
            }

            @Override public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> map.containsKey(record.name()) ? record.codec().parse(ops, map.get(record.name())).map(record.constructor())
                        : DataResult.error(() -> "No key " + record.name() + " in " + input));
            }
        };
    }
}
