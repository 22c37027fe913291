/*
 * Exposes AbstractContainerMenu's protected addSlot and moveItemStackTo so InventoryMenuMixin can
 * append gear slots and route quick-moves; moveItemStackTo's range is start inclusive, end
 * exclusive.
 */
package dev.decimated.gear.mixin;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Access the protected AbstractContainerMenu helpers needed by the player-side gear row. */
@Mixin(AbstractContainerMenu.class)
public interface ContainerAccessor {

    @Invoker("addSlot")
    Slot decimated$addSlot(Slot slot);

    @Invoker("moveItemStackTo")
    boolean decimated$moveItemStackTo(ItemStack stack, int from, int to, boolean reverse);
}
