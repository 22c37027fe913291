// Stand-in for Minecraft's MusicManager: only what this project calls.
package net.minecraft.client.sounds;

/** The game's own background music; nothing plays. */
public class MusicManager {
    public void stopPlaying() {}
}
