// Stand-in for Minecraft's FoodProperties: only what this project calls.
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat, float eatSeconds) {
    public int eatDurationTicks() { return (int) (eatSeconds * 20f); }
}
