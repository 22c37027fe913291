// Stand-in for Minecraft's TransferState: only what this project calls.
package net.minecraft.client.multiplayer;

/** What a server transfer carries over; the project only passes null. */
public record TransferState() {
}
