package examples;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import dev.latvian.mods.kubejs.KubeJSPaths;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** The test game directory (surefire's kubejs.gameDir) and a KubeJS start printing into a buffer. */
public final class Game {
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	public final KubeJsStart start;

	public Game() throws Exception {
		// Everything the start prints goes into the buffer and is never cleared.
		start = new KubeJsStart(new PrintStream(buffer, true, StandardCharsets.UTF_8));
	}

	/** Empties kubejs/ and writes the files given as path, text, path, text… */
	public static void scripts(String... pathsAndTexts) throws IOException {
		if (Files.exists(KubeJSPaths.DIRECTORY)) {
			try (Stream<Path> walk = Files.walk(KubeJSPaths.DIRECTORY)) {
				// Children are deleted before their directories, since File.delete leaves a
				// non-empty directory in place.
				walk.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
		// Arguments come in path-and-text pairs. An odd count throws
		// ArrayIndexOutOfBoundsException on the last path.
		for (int i = 0; i < pathsAndTexts.length; i += 2) {
			write(pathsAndTexts[i], pathsAndTexts[i + 1]);
		}
	}

	public static void write(String path, String text) {
		try {
			var file = KubeJSPaths.DIRECTORY.resolve(path);
			Files.createDirectories(file.getParent());
			Files.writeString(file, text);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Loads all scripts as after a reload (caches cleared) and returns what was printed so far. */
	public String load() {
		start.reload();
		return output();
	}

	public String output() {
		// This returns everything printed since the Game was made, across all loads.
		return buffer.toString(StandardCharsets.UTF_8);
	}

	public static void assumeSwc() {
		// On arm64 the TypeScript tests are skipped, not failed.
		assumeTrue(!"aarch64".equals(System.getProperty("os.arch")), "swc4j serves no arm64 native library");
	}
}
