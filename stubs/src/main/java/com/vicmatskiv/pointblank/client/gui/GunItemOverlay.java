// Stand-in for Point Blank's GunItemOverlay: only what this project calls.
package com.vicmatskiv.pointblank.client.gui;

import com.vicmatskiv.pointblank.client.GunClientState;
import com.vicmatskiv.pointblank.item.FireModeInstance;
import com.vicmatskiv.pointblank.item.GunItem;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

/** Point Blank's ammo overlay: the held gun's loaded ammo and capacity, bottom right. */
public final class GunItemOverlay {
    private GunItemOverlay() {}

    /** The HUD layer: the overlay for a gun in the main hand. */
    public static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        var player = Minecraft.getInstance().player;
        if (player != null && player.getMainHandItem().getItem() instanceof GunItem) renderGunOverlay(graphics, player.getMainHandItem());
    }

    public static void renderGunOverlay(GuiGraphics graphics, ItemStack stack) {
        var font = Minecraft.getInstance().font;
        FireModeInstance fireMode = GunItem.getFireModeInstance(stack);
        String text = GunClientState.getMainHeldState(Minecraft.getInstance().player).getAmmoCount(fireMode) + "/"
                + ((GunItem) stack.getItem()).getMaxAmmoCapacity(stack, fireMode);
        graphics.drawString(font, text, graphics.guiWidth() - font.width(text) - 8, graphics.guiHeight() - 16, 0xFFFFFFFF);
    }
}
