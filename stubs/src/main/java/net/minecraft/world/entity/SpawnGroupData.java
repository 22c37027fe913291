// Stand-in for Minecraft's SpawnGroupData: only what this project calls.
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
