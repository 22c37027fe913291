// Stand-in for Minecraft's ModelManager: only what this project calls.
package net.minecraft.client.resources.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The baked models by id; an unknown id gives the missing model. */
public class ModelManager {
    public final Map<ModelResourceLocation, BakedModel> models = new ConcurrentHashMap<>();
    private final BakedModel missing = new BakedModel() {
        @Override public String toString() { return "missing"; }
    };

    public BakedModel getModel(ModelResourceLocation id) {
        return models.getOrDefault(id, missing);
    }
}
