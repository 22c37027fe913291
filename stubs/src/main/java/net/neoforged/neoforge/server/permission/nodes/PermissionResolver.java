// Stand-in for NeoForge's PermissionResolver: only what this project calls.
package net.neoforged.neoforge.server.permission.nodes;

import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

@FunctionalInterface
public interface PermissionResolver<T> {
    T resolve(ServerPlayer player, UUID playerUUID, PermissionDynamicContext<?>... context);
}
