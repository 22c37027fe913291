// Stand-in for Minecraft's User: only what this project calls.
package net.minecraft.client;

import java.util.UUID;

public class User {
    private final String name;
    private final UUID uuid;
    private final String accessToken;

    /**
     * The real User also takes an xuid, client id and account type.
     */
    public User(String name, UUID uuid, String accessToken) {
        this.name = name;
        this.uuid = uuid;
        this.accessToken = accessToken;
    }

    public String getName() { return name; }
    public UUID getProfileId() { return uuid; }
    public String getAccessToken() { return accessToken; }
}
