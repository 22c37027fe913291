// Stand-in for Minecraft's MobEffect: only what this project calls.
package net.minecraft.world.effect;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;

    public MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public MobEffectCategory getCategory() { return category; }
    public int getColor() { return color; }
    public boolean isBeneficial() { return category == MobEffectCategory.BENEFICIAL; }
}
