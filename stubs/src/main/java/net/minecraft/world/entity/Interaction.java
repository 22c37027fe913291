// Stand-in for Minecraft's Interaction: only what this project calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

public class Interaction extends Entity {
    private float width = 1f;
    private float height = 1f;
    private boolean response;

    public Interaction(EntityType<?> type, Level level) { super(type, level); }

    private void setWidth(float width) { this.width = width; }
    private void setHeight(float height) { this.height = height; }
    private void setResponse(boolean response) { this.response = response; }

    @Override public float getBbWidth() { return width; }
    @Override public float getBbHeight() { return height; }

    /**
     * No synced entries are defined in this stub, unlike the game, which keeps width, height and
     * response in synced entity data.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("width")) width = tag.getFloat("width");
        if (tag.contains("height")) height = tag.getFloat("height");
        response = tag.getBoolean("response");
    }
    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("width", width);
        tag.putFloat("height", height);
        tag.putBoolean("response", response);
    }
}
