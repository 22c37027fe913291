// Stand-in for NeoForge's IModFileInfo: only what this project calls.
package net.neoforged.neoforgespi.language;

import net.neoforged.neoforgespi.locating.IModFile;

public interface IModFileInfo {
    String getLicense();
    IModFile getFile();
}
