// Stand-in for Minecraft's ResourceManager: only what this project calls.
package net.minecraft.server.packs.resources;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/** Finds files across the loaded packs. */
@FunctionalInterface
public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation id);

    /** No packs loaded: nothing is found. */
    enum Empty implements ResourceManager {
        INSTANCE;

        @Override
        public Optional<Resource> getResource(ResourceLocation id) {
            return Optional.empty();
        }
    }
}
