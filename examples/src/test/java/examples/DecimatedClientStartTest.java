package examples;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.decimated.client.Startup;
import dev.decimated.client.screen.MainMenu;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import site.Site;

/** Decimated's client through its start, one test per job, in order, asking the stand-in site on this machine. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DecimatedClientStartTest {
	static Path gameDir;
	static Site site;
	static DecimatedClientStart start;

	@BeforeAll
	static void siteAndGameDir() throws Exception {
		gameDir = Path.of("target/decimated-client").toAbsolutePath();
		Path folder = Path.of("target/decimated-site").toAbsolutePath();
		for (Path dir : List.of(gameDir, folder)) if (Files.exists(dir)) try (Stream<Path> files = Files.walk(dir)) {
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		Files.createDirectories(folder);
		Files.copy(Path.of("site/updates.json"), folder.resolve("updates.json"));
		Files.writeString(folder.resolve("mods.json"), "{\"mods\": []}");
		Files.writeString(folder.resolve("mods.json.sig"), "bm90IGEgc2lnbmF0dXJl");
		site = new Site(folder, 0);
		System.setProperty("decimated.site", "http://localhost:" + site.port());
		Files.createDirectories(gameDir.resolve("config/decimatedclient/pending"));
		Files.writeString(gameDir.resolve("config/decimatedclient/pending/decimatedclient.jar"), "old");
	}

	@AfterAll
	static void stopSite() {
		site.stop();
	}

	/** Ticks until [done] (background work lands on ticks), at most 5 s. */
	static void tickUntil(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			start.tick();
			Thread.sleep(50);
		}
	}

	static boolean drawn(String text) {
		return start.frame(null).stream().anyMatch(line -> line.startsWith("text '" + text + "'"));
	}

	@Test
	@Order(1)
	void startUpReadsTheSiteRemovesTheOldModAndShowsTheMainMenu() throws Exception {
		PrintStream err = System.err;
		var log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			start = new DecimatedClientStart(gameDir);
			tickUntil(() -> Startup.INSTANCE.getDone() && start.mc.screen instanceof MainMenu);
		} finally {
			System.setErr(err);
		}
		assertTrue(drawn("Main Menu"));
		start.line("button Update log");
		tickUntil(() -> drawn("Hordes come at nightfall"));
		assertTrue(drawn("Hordes come at nightfall"));
		assertTrue(log.toString().contains("The server's mod list has an invalid signature; nothing was installed"), log.toString());
		assertFalse(Files.exists(gameDir.resolve("config/decimatedclient/pending/decimatedclient.jar")));
	}
}
