// Stand-in for Forge's FluidType: only what this project calls.
package net.minecraftforge.fluids;

public class FluidType {
}
