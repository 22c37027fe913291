// Stand-in for Minecraft's VillagerProfession: only what this project calls.
package net.minecraft.world.entity.npc;

public record VillagerProfession(String name) {
    @Override public String toString() { return name; }
}
