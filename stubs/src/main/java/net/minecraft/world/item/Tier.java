// Stand-in for Minecraft's Tier: only what this project calls.
package net.minecraft.world.item;

public interface Tier {
    int getUses();
    float getSpeed();
    float getAttackDamageBonus();
}
