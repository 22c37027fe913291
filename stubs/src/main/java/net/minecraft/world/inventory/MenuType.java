// Stand-in for Minecraft's MenuType: only what this project calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

/**
 * Plain constants outside any registry and with no feature flags, unlike Minecraft's registered
 * menu types.
 */
public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x1 = new MenuType<>((id, inv) -> new ChestMenu(MenuType.GENERIC_9x1, id, inv, 1));
    public static final MenuType<ChestMenu> GENERIC_9x2 = new MenuType<>((id, inv) -> new ChestMenu(MenuType.GENERIC_9x2, id, inv, 2));
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>((id, inv) -> new ChestMenu(MenuType.GENERIC_9x3, id, inv, 3));
    public static final MenuType<ChestMenu> GENERIC_9x4 = new MenuType<>((id, inv) -> new ChestMenu(MenuType.GENERIC_9x4, id, inv, 4));
    public static final MenuType<ChestMenu> GENERIC_9x5 = new MenuType<>((id, inv) -> new ChestMenu(MenuType.GENERIC_9x5, id, inv, 5));
    public static final MenuType<ChestMenu> GENERIC_9x6 = new MenuType<>((id, inv) -> new ChestMenu(MenuType.GENERIC_9x6, id, inv, 6));
    public static final MenuType<CraftingMenu> CRAFTING = new MenuType<>(CraftingMenu::new);

    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor) { this.constructor = constructor; }

    public T create(int containerId, Inventory inventory) { return constructor.create(containerId, inventory); }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
