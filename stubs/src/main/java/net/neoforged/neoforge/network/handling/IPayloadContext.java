// Stand-in for NeoForge's IPayloadContext: only what this project calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** Runs the work on the game thread. */
    CompletableFuture<Void> enqueueWork(Runnable work);

    Player player();
}
