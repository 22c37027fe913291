// Stand-in for Minecraft's ThrowableItemProjectile: only what this project calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Empty until set; Minecraft starts with the default item.
 */
public abstract class ThrowableItemProjectile extends Projectile {
    private ItemStack item = ItemStack.EMPTY;

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) { super(type, level); }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { item = stack.copyWithCount(1); }
}
