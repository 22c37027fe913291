// Stand-in for Minecraft's HumanoidMobRenderer: only what this project calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.Mob;

/** A humanoid mob; it comes with the held-item layer. */
public abstract class HumanoidMobRenderer<T extends Mob, M extends HumanoidModel<T>> extends MobRenderer<T, M> {
    public HumanoidMobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context, model, shadowRadius);
        // Minecraft's also adds head and elytra layers.
        addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
    }
}
