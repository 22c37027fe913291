// Stand-in for Minecraft's ClientAdvancements: only what this project calls.
package net.minecraft.client.multiplayer;

/** The advancement progress the server sent. */
public class ClientAdvancements {
}
