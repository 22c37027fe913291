// Stand-in for Minecraft's EntityModel: only what this project calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.world.entity.Entity;

/** A model drawn for an entity. */
public abstract class EntityModel<T extends Entity> {
    public boolean riding;
    public boolean young = true;

    public abstract void renderToBuffer(PoseStack pose, VertexConsumer buffer, int packedLight, int packedOverlay, int color);
}
