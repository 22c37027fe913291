// Stand-in for Minecraft's Fluid: only what this project calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public class Fluid {
    private final FluidState defaultState = new FluidState(this);
    private final java.util.Set<TagKey<Fluid>> tags;

    @SafeVarargs
    public Fluid(TagKey<Fluid>... tags) { this.tags = java.util.Set.of(tags); }

    public FluidState defaultFluidState() { return defaultState; }
    /**
     * Tags are fixed at construction here, not loaded from data packs.
     */
    public boolean is(TagKey<Fluid> tag) { return tags.contains(tag); }

}
