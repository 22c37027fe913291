// Stand-in for Minecraft's ArmorTrim: only what this project calls.
package net.minecraft.world.item.armortrim;

import net.minecraft.core.Holder;

/**
 * Has no show-in-tooltip flag, which the game's trim carries.
 */
public class ArmorTrim {
    private final Holder<TrimMaterial> material;
    private final Holder<TrimPattern> pattern;

    public ArmorTrim(Holder<TrimMaterial> material, Holder<TrimPattern> pattern) {
        this.material = material;
        this.pattern = pattern;
    }

    public Holder<TrimMaterial> material() { return material; }
    public Holder<TrimPattern> pattern() { return pattern; }

    @Override public boolean equals(Object o) { return o instanceof ArmorTrim t && t.material.equals(material) && t.pattern.equals(pattern); }
    @Override public int hashCode() { return material.hashCode() * 31 + pattern.hashCode(); }
}
