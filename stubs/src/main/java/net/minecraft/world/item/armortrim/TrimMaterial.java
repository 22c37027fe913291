// Stand-in for Minecraft's TrimMaterial: only what this project calls.
package net.minecraft.world.item.armortrim;

public record TrimMaterial(String assetName) {
}
