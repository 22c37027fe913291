// Stand-in for Minecraft's Inventory: only what this project calls.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/** The 36 main slots (hotbar first), then 4 armour slots, then the offhand. */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    public final Player player;
    public int selected;

    public Inventory(Player player) { this.player = player; }

    private NonNullList<ItemStack> listFor(int slot) {
        return slot < INVENTORY_SIZE ? items : slot < INVENTORY_SIZE + 4 ? armor : offhand;
    }

    private int indexIn(int slot) {
        return slot < INVENTORY_SIZE ? slot : slot < INVENTORY_SIZE + 4 ? slot - INVENTORY_SIZE : slot - INVENTORY_SIZE - 4;
    }

    @Override public int getContainerSize() { return INVENTORY_SIZE + 5; }

    @Override public boolean isEmpty() {
        for (List<ItemStack> l : List.of(items, armor, offhand)) for (ItemStack s : l) if (!s.isEmpty()) return false;
        return true;
    }

    @Override public ItemStack getItem(int slot) {
        return slot < 0 || slot >= getContainerSize() ? ItemStack.EMPTY : listFor(slot).get(indexIn(slot));
    }

    @Override public ItemStack removeItem(int slot, int count) {
        ItemStack stack = getItem(slot);
        return stack.isEmpty() || count <= 0 ? ItemStack.EMPTY : stack.split(count);
    }

    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override public void setItem(int slot, ItemStack stack) { listFor(slot).set(indexIn(slot), stack); }

    /**
     * Does nothing here; Minecraft counts each change.
     */
    @Override public void setChanged() {}

    /**
     * Checks identity only; Minecraft answers false once the owner is removed or the asking player
     * is more than 8 blocks away.
     */
    @Override public boolean stillValid(Player player) { return player == this.player; }

    @Override public void clearContent() {
        items.clear();
        armor.clear();
        offhand.clear();
    }

    public ItemStack getSelected() { return selected >= 0 && selected < 9 ? items.get(selected) : ItemStack.EMPTY; }

    public ItemStack getArmor(int slot) { return armor.get(slot); }

    /** The first empty main slot, or -1. */
    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    /** Tops up matching stacks, then fills empty slots; true when everything fit. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack s = items.get(i);
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack) && s.getCount() < s.getMaxStackSize()) {
                int moved = Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount());
                s.grow(moved);
                stack.shrink(moved);
            }
        }
        while (!stack.isEmpty()) {
            int free = getFreeSlot();
            if (free < 0) return false;
            items.set(free, stack.split(Math.min(stack.getCount(), stack.getMaxStackSize())));
        }
        return true;
    }

    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack) && !stack.isEmpty()) player.drop(stack, false);
    }

    /** Adds each stack that isn't empty to [list], with its slot; answers the list. */
    public ListTag save(ListTag list) {
        for (int i = 0; i < getContainerSize(); i++) {
            if (getItem(i).isEmpty()) continue;
            CompoundTag item = (CompoundTag) getItem(i).save(player.registryAccess());
            // Writes the slot as an int from 0 to 40; Minecraft writes a byte and numbers armour
            // from 100 and the offhand 150.
            item.putInt("Slot", i);
            list.add(item);
        }
        return list;
    }

    /** Empties the inventory, then puts each stack [list] holds back in its slot. */
    public void load(ListTag list) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag item = list.getCompound(i);
            ItemStack.parse(player.registryAccess(), item).ifPresent(stack -> setItem(item.getInt("Slot"), stack));
        }
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot.getType()) {
            case HAND -> slot == EquipmentSlot.MAINHAND ? getSelected() : offhand.get(0);
            case HUMANOID_ARMOR -> armor.get(slot.getIndex());
            default -> ItemStack.EMPTY;
        };
    }
}
