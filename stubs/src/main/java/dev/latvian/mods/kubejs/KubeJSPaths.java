// Stand-in for KubeJS's KubeJSPaths: only what this project calls.
package dev.latvian.mods.kubejs;

import java.nio.file.Path;

/** The game directory is the working directory. */
public final class KubeJSPaths {
	public static final Path DIRECTORY = Path.of("kubejs").toAbsolutePath();

	private KubeJSPaths() {
	}
}
