/*
 * Gathers every client feature object and hands them to ClientEvents in one call, in the order
 * written. Each object extends Feature and overrides only the hooks it needs.
 */
package dev.decimated.client

import dev.decimated.client.feature.Admin
import dev.decimated.client.feature.AdminHud
import dev.decimated.client.feature.ClanMarkers
import dev.decimated.client.feature.Compass
import dev.decimated.client.feature.CreativeInventory
import dev.decimated.client.feature.GunHud
import dev.decimated.client.feature.HordeWarning
import dev.decimated.client.feature.Hotbar
import dev.decimated.client.feature.InventoryPanel
import dev.decimated.client.feature.ItemInfo
import dev.decimated.client.feature.LeaveToMenu
import dev.decimated.client.feature.LinkStatus
import dev.decimated.client.feature.LoadingScreen
import dev.decimated.client.feature.LootedNotice
import dev.decimated.client.feature.Minimap
import dev.decimated.client.feature.ModUpdateBanner
import dev.decimated.client.feature.OptionsExtras
import dev.decimated.client.feature.PickupFeed
import dev.decimated.client.feature.RequiredModsBanner
import dev.decimated.client.feature.SafeZoneNotice
import dev.decimated.client.feature.ScreenEffects
import dev.decimated.client.feature.ServerNotices
import dev.decimated.client.feature.Stats
import dev.decimated.client.feature.SurvivalHud
import dev.decimated.client.feature.TabList
import dev.decimated.client.feature.WindowTitle
import dev.decimated.client.feature.WorldFog
import dev.decimated.client.script.ClientScripts

/**
 * Every client feature, registered with ClientEvents in this order. A client feature
 * implements [Feature] and is added here.
 */
object Features {
    /**
     * Called once from DecimatedClient's init, after LogBuffer is installed and before the other
     * subsystems register.
     */
    fun register() {
        // Each feature is passed once in a single vararg call, so adding a feature means adding it
        // to this list. The list order is the order ClientEvents receives them in, with Admin
        // first and ClientScripts last.
        ClientEvents.register(
            Admin,
            SurvivalHud,
            Compass,
            Hotbar,
            Stats,
            TabList,
            InventoryPanel,
            CreativeInventory,
            WindowTitle,
            LinkStatus,
            ModUpdateBanner,
            RequiredModsBanner,
            LoadingScreen,
            LeaveToMenu,
            AdminHud,
            WorldFog,
            ScreenEffects,
            Minimap,
            ClanMarkers,
            ItemInfo,
            HordeWarning,
            PickupFeed,
            SafeZoneNotice,
            LootedNotice,
            ServerNotices,
            GunHud,
            OptionsExtras,
            ClientScripts
        )
    }
}
