// Stand-in for KubeJS's RecipeJS: only what this project calls.
package dev.latvian.mods.kubejs.recipe;

public class RecipeJS {
}
