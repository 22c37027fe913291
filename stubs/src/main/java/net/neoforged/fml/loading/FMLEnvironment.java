// Stand-in for NeoForge's FMLEnvironment: only what this project calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

/** The dedicated server in production. */
public final class FMLEnvironment {
    public static final Dist dist = Dist.valueOf(System.getProperty("fml.dist", "DEDICATED_SERVER"));
    /**
     * Always true here, even in a development run.
     */
    public static final boolean production = true;

    private FMLEnvironment() {}
}
