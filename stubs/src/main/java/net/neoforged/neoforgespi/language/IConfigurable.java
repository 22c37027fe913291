// Stand-in for NeoForge's IConfigurable: only what this project calls.
package net.neoforged.neoforgespi.language;

import java.util.Optional;

public interface IConfigurable {
    <T> Optional<T> getConfigElement(String... key);
}
