// Stand-in for Minecraft's Lighting: only what this project calls.
package com.mojang.blaze3d.platform;

/** Nothing is lit, so these do nothing. */
public final class Lighting {
    private Lighting() {}

    public static void setupForEntityInInventory() {}
    public static void setupFor3DItems() {}
}
