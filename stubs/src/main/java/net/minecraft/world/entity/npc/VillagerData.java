// Stand-in for Minecraft's VillagerData: only what this project calls.
package net.minecraft.world.entity.npc;

/**
 * type is a plain String here, where Minecraft holds a VillagerType.
 */
public record VillagerData(String type, VillagerProfession profession, int level) {
    public VillagerProfession getProfession() { return profession; }
    public int getLevel() { return level; }
    public VillagerData setProfession(VillagerProfession profession) { return new VillagerData(type, profession, level); }
    public VillagerData setLevel(int level) { return new VillagerData(type, profession, level); }
}
