// Stand-in for Minecraft's Potions: only what this project calls.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Potions {
    public static final Holder<Potion> WATER = register("water");
    public static final Holder<Potion> AWKWARD = register("awkward");

    private Potions() {}

    private static Holder<Potion> register(String name) {
        // Not registered anywhere, unlike the game's registered potions.
        return new Holder.Reference<>(ResourceKey.create(Registries.POTION, ResourceLocation.withDefaultNamespace(name)), new Potion(name));
    }
}
