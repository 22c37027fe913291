// Stand-in for KubeJS's FluidLike: only what this project calls.
package dev.latvian.mods.kubejs.fluid;

public interface FluidLike {
	long kjs$getAmount();

	FluidLike kjs$copy(long amount);

	boolean matches(FluidLike other);

	default boolean kjs$isEmpty() {
		return kjs$getAmount() <= 0L;
	}
}
