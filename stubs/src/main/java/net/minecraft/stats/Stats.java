// Stand-in for Minecraft's Stats: only what this project calls.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

public final class Stats {
    public static final StatType<ResourceLocation> CUSTOM = new StatType<>();
    /**
     * These locations are not registered as custom stats here, unlike Minecraft.
     */
    public static final ResourceLocation LEAVE_GAME = ResourceLocation.withDefaultNamespace("leave_game");
    public static final ResourceLocation PLAY_TIME = ResourceLocation.withDefaultNamespace("play_time");
    public static final ResourceLocation DEATHS = ResourceLocation.withDefaultNamespace("deaths");

    private Stats() {}
}
