// Stand-in for Minecraft's StatsCounter: only what this project calls.
package net.minecraft.stats;

/** A player's statistics. */
public class StatsCounter {
}
