/*
 * Repositions the gear slots whenever the creative screen switches to its inventory tab, running
 * at TAIL so these coordinates win over the ones selectTab sets.
 */
package dev.decimated.gear.mixin;

import dev.decimated.gear.GearSlot;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.CreativeModeTab;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Move the inventory-only player-menu gear slots to the creative tab layout. */
@Mixin(CreativeModeInventoryScreen.class)
public abstract class CreativeGearSlotMixin extends AbstractContainerScreen<CreativeModeInventoryScreen.ItemPickerMenu> {

    /**
     * Exists only so the class compiles against AbstractContainerScreen; it is never invoked.
     */
    private CreativeGearSlotMixin(CreativeModeInventoryScreen.ItemPickerMenu menu, Inventory inventory,
                                  Component title) {
        super(menu, inventory, title);
    }

    @Inject(method = "selectTab", at = @At("TAIL"))
    private void decimated$placeGearSlots(CreativeModeTab tab, CallbackInfo ci) {
        if (tab.getType() != CreativeModeTab.Type.INVENTORY) return;
        for (Slot slot : this.menu.slots) {
            int index = slot.getContainerSlot();
            // Container slot indexes 46, 47 and 48 map to gear 0, 1 and 2; e.g. 47 gives gear 1
            // and takes CREATIVE_X[1] and CREATIVE_Y[1], while every other slot is skipped.
            int gear = index - 46;
            if (gear < 0 || gear >= 3) continue;
            // Slot's position fields cannot be assigned directly, so they are written through
            // SlotAccessor.
            SlotAccessor access = (SlotAccessor) slot;
            access.decimated$setX(GearSlot.CREATIVE_X[gear]);
            access.decimated$setY(GearSlot.CREATIVE_Y[gear]);
        }
    }
}
