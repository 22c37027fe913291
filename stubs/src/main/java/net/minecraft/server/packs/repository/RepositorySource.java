// Stand-in for Minecraft's RepositorySource: only what this project calls.
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

/** Offers packs to the pack repository. */
@FunctionalInterface
public interface RepositorySource {
    void loadPacks(Consumer<Pack> onLoad);
}
