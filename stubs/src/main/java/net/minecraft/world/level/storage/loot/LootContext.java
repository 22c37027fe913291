// Stand-in for Minecraft's LootContext: only what this project calls.
package net.minecraft.world.level.storage.loot;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

public class LootContext {
    private final ServerLevel level;
    private final ResourceLocation queriedLootTableId;

    /**
     * Holds only the level and table id; Minecraft's context also has loot parameters and a random
     * source.
     */
    public LootContext(ServerLevel level, ResourceLocation queriedLootTableId) {
        this.level = level;
        this.queriedLootTableId = queriedLootTableId;
    }

    public ServerLevel getLevel() { return level; }
    public ResourceLocation getQueriedLootTableId() { return queriedLootTableId; }
}
