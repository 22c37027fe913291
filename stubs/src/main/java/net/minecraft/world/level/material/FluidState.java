// Stand-in for Minecraft's FluidState: only what this project calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid type;

    /**
     * Keeps only the fluid; Minecraft's fluid states also carry a level and a falling flag.
     */
    public FluidState(Fluid type) { this.type = type; }

    public Fluid getType() { return type; }
    public boolean isEmpty() { return type == Fluids.EMPTY; }
    public boolean is(TagKey<Fluid> tag) { return type.is(tag); }
    public boolean is(Fluid fluid) { return type == fluid; }
}
