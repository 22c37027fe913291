// Stand-in for DataFixerUpper's App: only what this project calls.
package com.mojang.datafixers.kinds;

/** A value of kind {@code F} applied to {@code A}. */
public interface App<F, A> {
}
