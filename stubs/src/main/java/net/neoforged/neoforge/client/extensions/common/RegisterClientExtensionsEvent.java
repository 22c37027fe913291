// Stand-in for NeoForge's RegisterClientExtensionsEvent: only what this project calls.
package net.neoforged.neoforge.client.extensions.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Mods register their items' client extensions here, once, at client start-up. */
public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    static final Map<Item, IClientItemExtensions> ITEMS = new ConcurrentHashMap<>();

    public void registerItem(IClientItemExtensions extensions, Item... items) {
        // A repeated item silently takes the new extensions here, unlike NeoForge, which throws.
        for (Item item : items) ITEMS.put(item, extensions);
    }
}
