// Stand-in for KubeJS's KubeJSPaths: only what this project calls.
package dev.latvian.mods.kubejs;

import java.nio.file.Path;

/** The game directory is the system property {@code kubejs.gameDir}, else the working directory. */
public final class KubeJSPaths {
	public static final Path DIRECTORY = Path.of(System.getProperty("kubejs.gameDir", "")).toAbsolutePath().resolve("kubejs");

	private KubeJSPaths() {
	}
}
