// Stand-in for Mojang authlib's MinecraftSessionService: only what this project calls.
package com.mojang.authlib.minecraft;

import com.mojang.authlib.yggdrasil.ProfileResult;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Mojang's session server is not called: a join is recorded in [joined] (the server ids), and a
 * profile lookup finds nothing.
 */
public class MinecraftSessionService {
    public final List<String> joined = new CopyOnWriteArrayList<>();

    public void joinServer(UUID profileId, String authenticationToken, String serverId) {
        joined.add(serverId);
    }

    public ProfileResult fetchProfile(UUID profileId, boolean requireSecure) {
        return null;
    }
}
