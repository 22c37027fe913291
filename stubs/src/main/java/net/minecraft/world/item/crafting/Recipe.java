// Stand-in for Minecraft's Recipe: only what this project calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public interface Recipe<T> {
    ItemStack getResultItem(HolderLookup.Provider registries);

    NonNullList<Ingredient> getIngredients();
}
