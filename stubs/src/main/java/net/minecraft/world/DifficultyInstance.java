// Stand-in for Minecraft's DifficultyInstance: only what this project calls.
package net.minecraft.world;

import net.minecraft.world.Difficulty;

public class DifficultyInstance {
    private final Difficulty base;
    private final float effectiveDifficulty;

    /**
     * The effective difficulty is passed in; Minecraft derives it from time and moon brightness.
     */
    public DifficultyInstance(Difficulty base, float effectiveDifficulty) {
        this.base = base;
        this.effectiveDifficulty = effectiveDifficulty;
    }

    public Difficulty getDifficulty() { return base; }
    public float getEffectiveDifficulty() { return effectiveDifficulty; }
}
