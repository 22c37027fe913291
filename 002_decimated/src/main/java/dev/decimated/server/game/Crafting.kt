package dev.decimated.server.game

import dev.decimated.server.core.Events
import dev.decimated.server.core.Log
import dev.decimated.server.core.Server
import net.minecraft.core.NonNullList
import net.minecraft.network.protocol.game.ClientboundUpdateRecipesPacket
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.crafting.CraftingBookCategory
import net.minecraft.world.item.crafting.Ingredient
import net.minecraft.world.item.crafting.RecipeHolder
import net.minecraft.world.item.crafting.ShapelessRecipe
import net.neoforged.neoforge.event.OnDatapackSyncEvent

object Crafting {
  private val log = Log("Crafting")

  /**
   * result is a factory, so every install builds a fresh ItemStack instead of sharing one stack
   * between recipe copies.
   */
  private class Recipe(val id: String, val result: () -> ItemStack, val ingredients: List<Item>)

  private val RECIPES = listOf(
    // Survival crafts: 2 paper + string → 2 bandages, stick + stick + string → splint.
    Recipe("bandage", { GameItems.create("bandage", 2) }, listOf(Items.PAPER, Items.PAPER, Items.STRING)),
    Recipe("splint", { GameItems.create("splint") }, listOf(Items.STICK, Items.STICK, Items.STRING))
  )

  // Each recipe becomes a shapeless recipe under the "decimated" namespace
  private fun holders() = RECIPES.map { r ->
    val list = NonNullList.create<Ingredient>()
    // One Ingredient per list entry, so a repeated item such as two paper needs two of it in the
    // grid.
    for (item in r.ingredients) list.add(Ingredient.of(item))
    RecipeHolder(ResourceLocation.fromNamespaceAndPath("decimated", r.id),
      ShapelessRecipe("", CraftingBookCategory.MISC, r.result(), list))
  }

  /**
   * Safe to run again and again: the filter drops every "decimated" recipe before adding, so
   * reinstalling never duplicates them.
   */
  private fun install() {
    val mr = Server.mc.recipeManager
    // drop our previously installed recipes before adding fresh ones
    mr.replaceRecipes(mr.recipes.filter { it.id().namespace != "decimated" } + holders())
    // Replacing recipes on the server does not update clients, so the merged set is pushed to
    // everyone online.
    val packet = ClientboundUpdateRecipesPacket(mr.recipes)
    for (p in Server.players()) p.connection.send(packet)
    log.info("Added recipes: ${RECIPES.joinToString(", ") { it.id }}")
  }

  fun start() {
    install()
    // a datapack reload rebuilds the recipe manager, so install again afterwards
    Events.on<OnDatapackSyncEvent> {
      if (it.player == null) install() // a null player is a broadcast during /reload
    }
  }
}
