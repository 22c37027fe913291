// Stand-in for NeoForge's IModFile: only what this project calls.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    Path getFilePath();
    Path findResource(String... path);
}
