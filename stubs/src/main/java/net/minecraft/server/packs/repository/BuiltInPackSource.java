// Stand-in for Minecraft's BuiltInPackSource: only what this project calls.
package net.minecraft.server.packs.repository;

import java.util.function.Function;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;

public final class BuiltInPackSource {
    private BuiltInPackSource() {}

    /** Opens a pack's files from its location. */
    public static Pack.ResourcesSupplier fromName(Function<PackLocationInfo, PackResources> onName) {
        return onName::apply;
    }
}
