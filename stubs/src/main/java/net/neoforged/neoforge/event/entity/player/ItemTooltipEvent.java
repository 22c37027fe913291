// Stand-in for NeoForge's ItemTooltipEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.player;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

/** An item's tooltip is being built; listeners may change its lines. */
public class ItemTooltipEvent extends Event {
    private final ItemStack itemStack;
    private final Player player;
    private final List<Component> toolTip;

    public ItemTooltipEvent(ItemStack itemStack, Player player, List<Component> toolTip) {
        this.itemStack = itemStack;
        this.player = player;
        this.toolTip = toolTip;
    }

    public ItemStack getItemStack() { return itemStack; }
    /**
     * Declared here because this stub extends Event, not PlayerEvent as NeoForge does.
     */
    public Player getEntity() { return player; }
    public List<Component> getToolTip() { return toolTip; }
}
