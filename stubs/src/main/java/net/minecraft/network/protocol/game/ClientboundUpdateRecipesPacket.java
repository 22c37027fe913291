// Stand-in for Minecraft's ClientboundUpdateRecipesPacket: only what this project calls.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.crafting.RecipeHolder;

public class ClientboundUpdateRecipesPacket implements Packet<Object> {
    private final List<RecipeHolder<?>> recipes;

    public ClientboundUpdateRecipesPacket(Collection<RecipeHolder<?>> recipes) { this.recipes = List.copyOf(recipes); }

    public List<RecipeHolder<?>> getRecipes() { return recipes; }

    @Override public String toString() { return "ClientboundUpdateRecipesPacket[" + recipes.size() + " recipes]"; }
}
