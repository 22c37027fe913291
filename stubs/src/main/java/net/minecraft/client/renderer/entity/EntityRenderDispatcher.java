// Stand-in for Minecraft's EntityRenderDispatcher: only what this project calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** Hands each entity to the renderer of its type; the last entity handed on is kept. */
public class EntityRenderDispatcher {
    public final Map<EntityType<?>, EntityRenderer<?>> renderers = new ConcurrentHashMap<>();
    public PlayerRenderer playerRenderer;
    public Entity crosshairPickEntity;
    public Entity lastRendered;

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        // All players share one renderer in this stub, unlike Minecraft, which picks slim or wide
        // by skin model.
        if (entity instanceof AbstractClientPlayer) return (EntityRenderer<? super T>) (EntityRenderer<?>) playerRenderer;
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick,
                                          PoseStack pose, MultiBufferSource buffers, int packedLight) {
        lastRendered = entity;
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer == null) return;
        pose.pushPose();
        pose.translate(x, y, z);
        renderer.render(entity, yaw, partialTick, pose, buffers, packedLight);
        pose.popPose();
    }

    public <E extends Entity> int getPackedLightCoords(E entity, float partialTick) {
        // The light is always full bright in this stub, while Minecraft derives it from the block
        // and sky light at the entity.
        return LightTexture.FULL_BRIGHT;
    }
}
