// Stand-in for Minecraft's ItemEntity: only what this project calls.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { item = stack; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }
    @Override public net.minecraft.network.chat.Component getName() {
        return hasCustomName() ? getCustomName() : net.minecraft.network.chat.Component.translatable(item.getDescriptionId());
    }

    /**
     * The stack lives in a plain field here; Minecraft keeps it in synched entity data.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    /**
     * Minecraft also discards the entity when the loaded stack is empty.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        pickupDelay = tag.getInt("PickupDelay");
        item = ItemStack.parseOptional(registryAccess(), tag.getCompound("Item"));
    }
    /**
     * Saves only PickupDelay and Item; Minecraft also saves Health, Age, and the owner and
     * thrower.
     */
    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("PickupDelay", pickupDelay);
        if (!item.isEmpty()) tag.put("Item", item.save(registryAccess()));
    }
}
