// Stand-in for NeoForge's IModInfo: only what this project calls.
package net.neoforged.neoforgespi.language;

import java.net.URL;
import java.util.Optional;

public interface IModInfo {
    String getModId();
    String getDisplayName();
    String getDescription();
    String getVersion();
    Optional<URL> getModURL();
    IConfigurable getConfig();
    IModFileInfo getOwningFile();
}
