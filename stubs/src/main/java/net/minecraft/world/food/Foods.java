// Stand-in for Minecraft's Foods: only what this project calls.
package net.minecraft.world.food;

public final class Foods {
    public static final FoodProperties BAKED_POTATO = new FoodProperties(5, 6.0f, false, 1.6f);
    public static final FoodProperties COOKIE = new FoodProperties(2, 0.4f, false, 1.6f);

    private Foods() {}
}
