/*
 * Extends the player's inventory menu with three gear slots backed by the player's Gear, appended
 * at construction. quickMoveStack is intercepted so shift-clicking a gear slot empties it into the
 * main inventory and shift-clicking matching gear elsewhere equips it; anything else falls through
 * to vanilla.
 */
package dev.decimated.gear.mixin;

import dev.decimated.gear.BackpackItem;
import dev.decimated.gear.Gear;
import dev.decimated.gear.GearContent;
import dev.decimated.gear.GearSlot;
import dev.decimated.gear.GogglesItem;
import dev.decimated.gear.PlateCarrierItem;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Appends plate carrier, backpack and goggles slots to the end of the player
 * menu so clicking and quick-move can equip gear from the screen.
 */
@Mixin(InventoryMenu.class)
public abstract class InventoryMenuMixin {
    /**
     * These indexes assume the vanilla menu already holds slots 0 to 45, so the three appended
     * slots land at 46, 47 and 48 in the order they are added.
     */
    private static final int PLATE_SLOT = 46;
    private static final int BACKPACK_SLOT = 47;
    private static final int HEAD_SLOT = 48;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void decimated$addGearSlots(Inventory inventory, boolean active, Player player, CallbackInfo ci) {
        Gear gear = GearContent.INSTANCE.gear(player);
        ContainerAccessor menu = (ContainerAccessor) this;
        // The order of these calls must match the index constants above.
        menu.decimated$addSlot(new GearSlot(gear, Gear.PLATE, player));
        menu.decimated$addSlot(new GearSlot(gear, Gear.BACKPACK, player));
        menu.decimated$addSlot(new GearSlot(gear, Gear.HEAD, player));
    }

    @Inject(method = "quickMoveStack", at = @At("HEAD"), cancellable = true)
    private void decimated$quickMoveGear(Player player, int movedSlot, CallbackInfoReturnable<ItemStack> cir) {
        InventoryMenu menu = (InventoryMenu) (Object) this;
        if (movedSlot < 0 || movedSlot >= menu.slots.size()) return;

        Slot sourceSlot = menu.slots.get(movedSlot);
        if (!sourceSlot.hasItem()) return;
        ItemStack source = sourceSlot.getItem();
        ContainerAccessor accessor = (ContainerAccessor) this;

        if (movedSlot == PLATE_SLOT || movedSlot == BACKPACK_SLOT || movedSlot == HEAD_SLOT) {
            ItemStack result = source.copy();
            // The range 9 to 45, end exclusive, covers the main inventory and hotbar; returning
            // EMPTY when nothing moves tells the caller the quick-move is finished.
            if (!accessor.decimated$moveItemStackTo(source, 9, 45, false)) {
                cir.setReturnValue(ItemStack.EMPTY);
            } else {
                sourceSlot.setChanged();
                cir.setReturnValue(result);
            }
            return;
        }

        int target = source.getItem() instanceof PlateCarrierItem ? PLATE_SLOT
                : source.getItem() instanceof BackpackItem ? BACKPACK_SLOT
                : source.getItem() instanceof GogglesItem ? HEAD_SLOT : -1;
        // Equipping only happens into a gear slot that exists and is empty; otherwise vanilla
        // handles the click.
        if (target < 0 || target >= menu.slots.size() || menu.slots.get(target).hasItem()) return;

        ItemStack result = source.copy();
        // Only the single target slot is tried; e.g. shift-clicking a backpack in slot 20 moves it
        // into 47, and if the stack empties the source slot is cleared. A failed move sets no
        // return value, so vanilla's quickMoveStack runs.
        if (accessor.decimated$moveItemStackTo(source, target, target + 1, false)) {
            if (source.isEmpty()) sourceSlot.setByPlayer(ItemStack.EMPTY);
            else sourceSlot.setChanged();
            cir.setReturnValue(result);
        }
    }
}
