// Stand-in for Point Blank's mod class: only what this project calls.
package com.vicmatskiv.pointblank;

import com.vicmatskiv.pointblank.client.GunItemRenderer;
import com.vicmatskiv.pointblank.client.gui.GunItemOverlay;
import com.vicmatskiv.pointblank.item.FireModeInstance;
import com.vicmatskiv.pointblank.item.GunItem;
import java.util.List;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * What Point Blank does when the loader constructs it: registers its guns and their ammo under {@code pointblank:}
 * (here two guns taking one ammo item) and, on the client, the HUD layer that draws its ammo overlay and its guns' renderer.
 */
public final class PointBlankMod {
    private static final String MODID = "pointblank";
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, MODID);
    private static final DeferredHolder<Item, Item> AMMO9MM = ITEMS.register("ammo9mm", () -> new Item(new Item.Properties()));
    private static final DeferredHolder<Item, GunItem> GLOCK17 = ITEMS.register("glock17", () -> new GunItem(17, 1500,
            List.of(new FireModeInstance(Component.literal("Single"), FireModeInstance.Type.SINGLE, 400, 5f, List.of(AMMO9MM.get())))));
    private static final DeferredHolder<Item, GunItem> UZI = ITEMS.register("uzi", () -> new GunItem(25, 2000,
            List.of(new FireModeInstance(Component.literal("Auto"), FireModeInstance.Type.AUTOMATIC, 600, 4f, List.of(AMMO9MM.get())))));

    public PointBlankMod(IEventBus modBus) {
        ITEMS.register(modBus);
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        modBus.addListener(RegisterGuiLayersEvent.class,
                event -> event.registerAboveAll(ResourceLocation.fromNamespaceAndPath(MODID, "gun_overlay"), GunItemOverlay::render));
        var renderer = new GunItemRenderer();
        modBus.addListener(RegisterClientExtensionsEvent.class, event -> event.registerItem(new IClientItemExtensions() {
            @Override public BlockEntityWithoutLevelRenderer getCustomRenderer() { return renderer; }
        }, GLOCK17.get(), UZI.get()));
    }
}
