// Stand-in for Architectury's FluidStack: only what this project calls.
package dev.architectury.fluid;

public final class FluidStack {
	private FluidStack() {
	}

	/** One bucket, in Forge's millibuckets. */
	public static long bucketAmount() {
		// Always 1000 here; Architectury gives 81000 on Fabric.
		return 1000L;
	}
}
