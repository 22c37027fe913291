// Stand-in for KubeJS's InputFluid: only what this project calls.
package dev.latvian.mods.kubejs.fluid;

public interface InputFluid extends FluidLike {
}
