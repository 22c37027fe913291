// Stand-in for Minecraft's Display: only what this project calls.
package net.minecraft.world.entity;

import com.mojang.math.Transformation;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    private Transformation transformation;
    private float viewRange = 1f;
    private float shadowRadius;
    private float shadowStrength = 1f;
    private BillboardConstraints billboardConstraints = BillboardConstraints.FIXED;

    protected Display(EntityType<?> type, Level level) { super(type, level); }

    private void setTransformation(Transformation transformation) { this.transformation = transformation; }
    private void setViewRange(float viewRange) { this.viewRange = viewRange; }
    private void setShadowRadius(float shadowRadius) { this.shadowRadius = shadowRadius; }
    private void setShadowStrength(float shadowStrength) { this.shadowStrength = shadowStrength; }
    private void setBillboardConstraints(BillboardConstraints constraints) { this.billboardConstraints = constraints; }

    /**
     * No data is synced here; Minecraft defines tracked values for transformation, billboard, view
     * range, shadows and more in this method.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    /**
     * Billboard is written below but never read back, and transformation is neither saved nor
     * loaded, whereas Minecraft's displays store and restore both.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("view_range")) viewRange = tag.getFloat("view_range");
        if (tag.contains("shadow_radius")) shadowRadius = tag.getFloat("shadow_radius");
        if (tag.contains("shadow_strength")) shadowStrength = tag.getFloat("shadow_strength");
    }
    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("view_range", viewRange);
        tag.putFloat("shadow_radius", shadowRadius);
        tag.putFloat("shadow_strength", shadowStrength);
        tag.putString("billboard", billboardConstraints.name().toLowerCase(java.util.Locale.ROOT));
    }

    public enum BillboardConstraints {
        FIXED, VERTICAL, HORIZONTAL, CENTER
    }

    public static class ItemDisplay extends Display {
        private ItemStack itemStack = ItemStack.EMPTY;
        private ItemDisplayContext itemTransform = ItemDisplayContext.NONE;

        public ItemDisplay(EntityType<?> type, Level level) { super(type, level); }

        public ItemStack getItemStack() { return itemStack; }
        public void setItemStack(ItemStack stack) { itemStack = stack; }
        private void setItemTransform(ItemDisplayContext context) { itemTransform = context; }

        @Override protected void readAdditionalSaveData(CompoundTag tag) {
            super.readAdditionalSaveData(tag);
            itemStack = ItemStack.parseOptional(registryAccess(), tag.getCompound("item"));
        }

        /**
         * The item transform is not saved; Minecraft also writes it under item_display.
         */
        @Override protected void addAdditionalSaveData(CompoundTag tag) {
            super.addAdditionalSaveData(tag);
            if (!itemStack.isEmpty()) tag.put("item", itemStack.save(registryAccess()));
        }

        @Override public SlotAccess getSlot(int slot) {
            if (slot != 0) return SlotAccess.NULL;
            return new SlotAccess() {
                @Override public ItemStack get() { return itemStack; }
                @Override public boolean set(ItemStack stack) {
                    itemStack = stack;
                    return true;
                }
            };
        }
    }

    public static class TextDisplay extends Display {
        private Component text = Component.empty();

        public TextDisplay(EntityType<?> type, Level level) { super(type, level); }

        private void setText(Component text) { this.text = text; }
    }
}
