// Stand-in for NeoForge's ModInfo: only what this project calls.
package net.neoforged.fml.loading.moddiscovery;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import net.neoforged.neoforgespi.language.IConfigurable;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;

/** One mod's entry of its mods.toml: the named fields, the other keys, and the file it came in. */
public class ModInfo implements IModInfo, IConfigurable, IModFileInfo, IModFile {
    private final String modId;
    private final String displayName;
    private final String description;
    private final String version;
    private final URL modUrl;
    private final String license;
    private final Map<String, Object> config;
    private final Path file;

    public ModInfo(String modId, String displayName, String description, String version, URL modUrl, String license,
                   Map<String, Object> config, Path file) {
        this.modId = modId;
        this.displayName = displayName;
        this.description = description;
        this.version = version;
        this.modUrl = modUrl;
        this.license = license;
        this.config = config;
        this.file = file;
    }

    @Override public String getModId() { return modId; }
    @Override public String getDisplayName() { return displayName; }
    @Override public String getDescription() { return description; }
    @Override public String getVersion() { return version; }
    @Override public Optional<URL> getModURL() { return Optional.ofNullable(modUrl); }
    @Override public IConfigurable getConfig() { return this; }
    /**
     * One object serves as mod, config, owning file and file here; NeoForge uses separate objects,
     * and one file can hold several mods.
     */
    @Override public IModFileInfo getOwningFile() { return this; }

    @SuppressWarnings("unchecked")
    @Override public <T> Optional<T> getConfigElement(String... key) { return Optional.ofNullable((T) config.get(String.join(".", key))); }

    @Override public String getLicense() { return license; }
    @Override public IModFile getFile() { return this; }
    @Override public Path getFilePath() { return file; }
    /** A path in the mod's folder, or in its jar. */
    @Override public Path findResource(String... path) {
        try {
            Path root = Files.isRegularFile(file) ? FileSystems.newFileSystem(file).getPath("/") : file;
            return root.resolve(String.join("/", path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
