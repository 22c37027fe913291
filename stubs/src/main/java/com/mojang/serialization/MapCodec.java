// Stand-in for DataFixerUpper's MapCodec: only what this project calls.
package com.mojang.serialization;

import com.mojang.datafixers.kinds.App;

/** A codec for the fields of a map; the stand-in keeps what the record builder produced. */
public final class MapCodec<A> {
    private final App<?, A> built;

    public MapCodec(App<?, A> built) { this.built = built; }

    public App<?, A> built() { return built; }
}
