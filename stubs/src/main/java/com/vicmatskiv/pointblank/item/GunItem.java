// Stand-in for Point Blank's GunItem: only what this project calls.
package com.vicmatskiv.pointblank.item;

import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A gun: its magazine, its reload time (milliseconds) and its fire modes; the loaded ammo is on each stack. */
public class GunItem extends Item {
    private final int maxAmmoCapacity;
    private final long reloadCooldownTime;
    private final List<FireModeInstance> fireModes;

    public GunItem(int maxAmmoCapacity, long reloadCooldownTime, List<FireModeInstance> fireModes) {
        super(new Item.Properties().stacksTo(1));
        this.maxAmmoCapacity = maxAmmoCapacity;
        this.reloadCooldownTime = reloadCooldownTime;
        this.fireModes = fireModes;
    }

    /** The stack's fire mode (its gun's first), or null when it is no gun. */
    public static FireModeInstance getFireModeInstance(ItemStack stack) {
        return stack.getItem() instanceof GunItem gun ? gun.fireModes.get(0) : null;
    }

    public int getMaxAmmoCapacity(ItemStack stack, FireModeInstance fireMode) { return maxAmmoCapacity; }

    /** The player's inventory slot holding [stack]: the selected one, 40 for the off hand, else where it lies, or -1. */
    public static int resolveSlotIndex(Player player, ItemStack stack) {
        var inventory = player.getInventory();
        if (inventory.getSelected() == stack) return inventory.selected;
        if (inventory.offhand.get(0) == stack) return 40;
        return inventory.items.indexOf(stack);
    }
}
