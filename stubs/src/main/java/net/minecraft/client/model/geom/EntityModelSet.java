// Stand-in for Minecraft's EntityModelSet: only what this project calls.
package net.minecraft.client.model.geom;

/** Bakes model layers into part trees. */
public class EntityModelSet {
    /**
     * Ignores the layer here; Minecraft throws for an unknown one.
     */
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        return new ModelPart();
    }
}
