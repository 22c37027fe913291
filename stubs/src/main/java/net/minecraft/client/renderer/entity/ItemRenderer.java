// Stand-in for Minecraft's ItemRenderer: only what this project calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Renders items in the world; nothing is drawn: each call is recorded in [drawn] ({@code item 1 minecraft:stick none}). */
public class ItemRenderer {
    public final List<String> drawn = new CopyOnWriteArrayList<>();

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int packedLight, int packedOverlay,
                             PoseStack pose, MultiBufferSource buffers, Level level, int seed) {
        drawn.add("item " + stack + " " + context.name().toLowerCase());
        var custom = net.neoforged.neoforge.client.extensions.common.IClientItemExtensions.of(stack).getCustomRenderer();
        // Called whenever set; Minecraft's calls it only for built-in-renderer models.
        if (custom != null) custom.renderByItem(stack, context, pose, buffers, packedLight, packedOverlay);
    }
}
