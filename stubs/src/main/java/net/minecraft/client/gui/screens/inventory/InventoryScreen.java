// Stand-in for Minecraft's InventoryScreen: only what this project calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

/** The survival inventory of [player]: its inventory menu's slots with an item or an empty-slot icon are drawn (176x166, centred). */
public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public final Player player;

    public InventoryScreen(Player player) {
        super(player.inventoryMenu, player.getInventory(), Component.translatable("container.crafting"));
        this.player = player;
    }

    /** With infinite items (creative) the creative inventory opens instead. */
    @Override
    protected void init() {
        if (minecraft.gameMode.hasInfiniteItems()) minecraft.setScreen(new CreativeModeInventoryScreen(player));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        int left = (width - 176) / 2, top = (height - 166) / 2;
        renderSlots(graphics, left, top);
    }

    /** The entity posed in the box (x1,y1)-(x2,y2) looking toward the mouse; recorded, not drawn. */
    public static void renderEntityInInventoryFollowsMouse(GuiGraphics graphics, int x1, int y1, int x2, int y2, int scale, float yOffset, float mouseX, float mouseY, LivingEntity entity) {
        graphics.drawn.add("entity " + entity.getName().getString() + " in " + x1 + "," + y1 + " to " + x2 + "," + y2 + " scale " + scale);
    }
}
