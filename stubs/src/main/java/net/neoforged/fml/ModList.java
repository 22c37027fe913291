// Stand-in for NeoForge's ModList: only what this project calls.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.neoforged.fml.loading.moddiscovery.ModInfo;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

/** The loaded mods; the loader hands them over with {@link #of}. Minecraft and NeoForge are always there. */
public class ModList {
    /**
     * Before of runs, this already lists the two built-in mods; NeoForge's get returns null until
     * loading fills it.
     */
    private static ModList instance = new ModList(List.of());
    private final List<ModContainer> containers = new ArrayList<>();

    private ModList(List<ModContainer> mods) {
        // These entries are fixed, with the working directory as their file.
        containers.add(new ModContainer(new ModInfo("minecraft", "Minecraft", "Minecraft", "1.21.1", null, "All Rights Reserved", Map.of(), Path.of("."))));
        containers.add(new ModContainer(new ModInfo("neoforge", "NeoForge", "NeoForge", "21.1", null, "LGPL v2.1", Map.of(), Path.of("."))));
        containers.addAll(mods);
    }

    public static ModList of(List<ModContainer> mods) {
        instance = new ModList(mods);
        return instance;
    }

    public static ModList get() { return instance; }

    public List<IModInfo> getMods() {
        List<IModInfo> out = new ArrayList<>();
        for (ModContainer c : containers) out.add(c.getModInfo());
        return out;
    }

    public boolean isLoaded(String modId) { return getModContainerById(modId).isPresent(); }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return containers.stream().filter(c -> c.getModId().equals(modId)).findFirst();
    }

    public IModFileInfo getModFileById(String modId) { return getModContainerById(modId).map(c -> c.getModInfo().getOwningFile()).orElse(null); }
}
