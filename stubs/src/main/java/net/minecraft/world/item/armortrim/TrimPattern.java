// Stand-in for Minecraft's TrimPattern: only what this project calls.
package net.minecraft.world.item.armortrim;

public record TrimPattern(String assetId) {
}
