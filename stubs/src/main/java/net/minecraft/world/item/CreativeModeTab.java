// Stand-in for Minecraft's CreativeModeTab: only what this project calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.network.chat.Component;

public class CreativeModeTab {
    private final Component displayName;
    private final Type type;
    private final List<ItemStack> displayItems = new ArrayList<>();

    public CreativeModeTab(Component displayName, Type type) {
        this.displayName = displayName;
        this.type = type;
    }

    public Component getDisplayName() { return displayName; }
    public Type getType() { return type; }
    /**
     * Nothing here fills these display items; the game's tab builds them.
     */
    public Collection<ItemStack> getDisplayItems() { return displayItems; }

    public enum Type {
        CATEGORY, INVENTORY, HOTBAR, SEARCH
    }
}
