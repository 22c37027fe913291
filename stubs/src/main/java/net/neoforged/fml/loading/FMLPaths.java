// Stand-in for NeoForge's FMLPaths: only what this project calls.
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

/** The game folder is the working directory (or {@code fml.gameDir}); config and mods live under it. */
public enum FMLPaths {
    GAMEDIR(""), MODSDIR("mods"), CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    public Path get() {
        Path game = Paths.get(System.getProperty("fml.gameDir", ".")).toAbsolutePath().normalize();
        return relative.isEmpty() ? game : game.resolve(relative);
    }
}
