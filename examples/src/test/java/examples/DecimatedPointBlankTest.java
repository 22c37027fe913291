/*
 * Checks the server and client behaviour with the pointblank item namespace present. The client
 * runs inside this JVM through DecimatedClientStart: it is driven by console-like lines and
 * inspected through the lines of drawn frames. The last test instead starts a server in a child
 * JVM and reads its whole output after stop. The single client start is created before all tests
 * and is also stored in DecimatedClientEventsTest.start, whose frame helper the second test calls.
 * Tests run in order, and each one holds a new item over whatever the previous test left in hand.
 */
package examples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Decimated with Point Blank (its stand-in) started beside it, one test per job, in order: the client start here, the
 * server start in its own JVM.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DecimatedPointBlankTest {
	static DecimatedClientStart start;

	@BeforeAll
	static void client() throws Exception {
		// Weaving is done before the client start is constructed.
		DecimatedMixins.weave(true);
		Path gameDir = clean("target/decimated-pointblank-client");
		Files.createDirectories(gameDir.resolve("config/decimated"));
		// The setting is written before the client start reads the game directory; the second
		// test's hand checks are made with experimentalFirstPersonBody on.
		Files.writeString(gameDir.resolve("config/decimated/settings.json"), "{\"experimentalFirstPersonBody\": true}");
		start = DecimatedClientEventsTest.start = new DecimatedClientStart(gameDir);
		start.line("join Alex");
	}

	/**
	 * Deletes the directory tree, deepest paths first, and returns the absolute path; a directory
	 * that does not exist is simply returned.
	 */
	static Path clean(String dir) throws Exception {
		Path path = Path.of(dir).toAbsolutePath();
		if (Files.exists(path)) try (Stream<Path> files = Files.walk(path)) {
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		return path;
	}

	/** The texts of a frame drawn after a tick (the HUD reads the held gun on ticks). */
	static List<String> texts() {
		start.tick();
		// The prefix "text '" is 6 characters long, and the text ends at the last "' at ", so a
		// frame line such as text '/17' at 10 20 yields /17.
		return start.frame(null).stream().filter(line -> line.startsWith("text '")).map(line -> line.substring(6, line.lastIndexOf("' at "))).toList();
	}

	@Test
	@Order(1)
	void aHeldGunShowsDecimatedsPlaqueInPlaceOfPointBlanksOverlay() {
		// The 50 and 30 rounds given show up as +80 beside the held gun.
		for (String line : List.of("hold pointblank:glock17", "give pointblank:ammo9mm 50", "give pointblank:ammo9mm 30")) start.line(line);
		List<String> texts = texts();
		// The loaded count and the magazine size are drawn as separate texts, 0 and /17, and the
		// joined form 0/17 must be absent.
		assertTrue(texts.containsAll(List.of("0", "/17", "SEMI", "+80")), texts.toString());
		assertFalse(texts.contains("0/17"), texts.toString());
		// Holding ammo or a plain stick drops the fire-mode text.
		start.line("hold pointblank:ammo9mm 5");
		assertFalse(texts().contains("SEMI"));
		start.line("hold minecraft:stick");
		assertFalse(texts().contains("SEMI"));
	}

	@Test
	@Order(2)
	void aGunAimedWithTheUseKeyHeldKeepsTheHandInFirstPerson() throws Exception {
		start.line("hold pointblank:glock17");
		assertTrue(DecimatedClientEventsTest.frame().contains("hands hidden [main_hand, off_hand]"));
		// Right-clicking at the screen point while the gun is held shows the main hand in first
		// person, leaving only the off hand hidden.
		start.line("click 200 120 right 5");
		assertTrue(DecimatedClientEventsTest.frame().contains("hands hidden [off_hand]"));
		start.line("hold minecraft:stick");
		assertTrue(DecimatedClientEventsTest.frame().contains("hands hidden [main_hand, off_hand]"));
	}

	@Test
	@Order(3)
	void aSoldiersGunIsDrawnByPointBlankForTheLocalPlayerAndItsFieldIsPutBack() throws Exception {
		assertTrue(start.render("soldier soldier pointblank:uzi").contains("buffer entity_translucent[pointblank:textures/item/uzi.png]"));
		// The handler's static currentEntityLiving field is read by reflection after the soldier
		// render, and it must be null again.
		Field field = Class.forName("com.vicmatskiv.pointblank.client.ClientEventHandler").getDeclaredField("currentEntityLiving");
		field.setAccessible(true);
		assertNull(field.get(null));
	}

	@Test
	@Order(4)
	void soldiersAndSurvivorsCarryPointBlankGunsAndGunfireDrawsZombies() throws Exception {
		try (Connection c = DecimatedServerStartTest.connect()) {
			// An empty schema keeps rows from earlier classes out of this server's run.
			c.createStatement().execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
		}
		Path dir = clean("target/decimated-pointblank-server");
		Files.createDirectories(dir.resolve("config/decimated"));
		int port;
		// This port goes to the web server; the game port comes from
		// DecimatedMigrateTest.freePort.
		try (var socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
		Files.writeString(dir.resolve("server.properties"), "server-port=" + DecimatedMigrateTest.freePort() + "\n");
		Files.writeString(dir.resolve("config/decimated/server.json"), "{\"database\": {\"url\": \"" + System.getProperty("decimated.db.url")
				+ "\", \"user\": \"" + System.getProperty("decimated.db.user") + "\", \"password\": \"" + System.getProperty("decimated.db.password")
				+ "\"}, \"webServer\": {\"host\": \"localhost\", \"port\": " + port + "}}");
		// The debug log level makes the server print the gun, noise and item lines that the checks
		// below search for.
		Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
				"-Dorg.slf4j.simpleLogger.log.dev.decimated=debug", "examples.DecimatedServerStart", dir.toString()).redirectErrorStream(true).start();
		try (var console = server.getOutputStream()) {
			// All lines are written at once, and the empty last element gives stop its closing
			// newline. Closing the stream ends the console input.
			console.write(String.join("\n", "join Alex", "wait 1", "op Alex", "move Alex 0 -64 0", "dadmin debug on", "soldiers wild off",
					"spawnmob minecraft:zombie 40 -64 0", "give Alex minecraft:stick", "give Alex pointblank:glock17", "hold Alex 0", "rightclick Alex",
					"wait 1.5", "hold Alex 1", "rightclick Alex", "as Alex soldiers wild set guns 0", "as Alex soldiers wild spawn survivor",
					"as Alex soldiers wild set guns 100", "as Alex soldiers wild spawn survivor", "as Alex soldiers wild spawn soldier", "wait 1",
					"hurt #3 100 Alex", "hurt #4 100 Alex", "hurt #5 100 Alex", "near Alex 10", "stop", "").getBytes(StandardCharsets.UTF_8));
		}
		// readAllBytes blocks until the child closes its output, which happens when it exits after
		// stop.
		String out = new String(server.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(out.contains("Soldiers carry Point Blank's 2 gun(s)"), out);
		int gunHeld = out.indexOf("Alex holds 1 pointblank:glock17");
		// indexOf returns -1 for a missing line, so gunHeld > 0 also requires the line to exist.
		// The zombie noise line must come after it.
		assertTrue(gunHeld > 0 && out.indexOf("[Noise] Gunfire by Alex drew 1 zombie(s) to Alex") > gunHeld, out);
		// Either gun's stats line must report its magazine size: 17 for glock17, 25 for uzi.
		assertTrue(Pattern.compile("pointblank:(glock17: GunStats\\(.*magazine=17|uzi: GunStats\\(.*magazine=25),").matcher(out).find(), out);
		// Exactly two item lines may name glock17 or uzi.
		assertEquals(2, Pattern.compile("minecraft:item \"item\\.pointblank\\.(glock17|uzi)\"").matcher(out).results().count(), out);
	}
}
