/*
 * Declares the Forge mod entry point under mod ID "tsmodify", with an empty constructor.
 */
package com.weldaza.tsmodify;

import net.minecraftforge.fml.common.Mod;

@Mod(Tsmodify.MODID)
public class Tsmodify {
    public static final String MODID = "tsmodify";

    public Tsmodify() {}
}
