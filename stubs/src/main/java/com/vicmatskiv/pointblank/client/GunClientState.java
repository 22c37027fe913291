// Stand-in for Point Blank's GunClientState: only what this project calls.
package com.vicmatskiv.pointblank.client;

import com.vicmatskiv.pointblank.item.FireModeInstance;
import com.vicmatskiv.pointblank.item.GunItem;
import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** A gun in a player's hands on the client: its loaded ammo (kept on the stack, none until loaded), aimed while the use key is held. */
public final class GunClientState {
    private final ItemStack stack;

    private GunClientState(ItemStack stack) { this.stack = stack; }

    /** The state of the gun [stack] in the player's inventory [slot] (40 the off hand), or null when it is no gun. */
    public static GunClientState getState(Player player, ItemStack stack, int slot, boolean offhand) {
        return stack.getItem() instanceof GunItem ? new GunClientState(stack) : null;
    }

    public static GunClientState getMainHeldState(Player player) {
        ItemStack held = player.getMainHandItem();
        return getState(player, held, player.getInventory().selected, false);
    }

    public int getAmmoCount(FireModeInstance fireMode) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getInt("ammo");
    }

    public boolean isReloading() { return false; }

    /** The gun's status message; none here. */
    public Component getCurrentMessage() { return null; }

    public boolean isAiming() { return Minecraft.getInstance().options.keyUse.isDown(); }
}
