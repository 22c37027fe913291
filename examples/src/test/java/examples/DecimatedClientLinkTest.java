/*
 * Resets the shared database and builds fresh client, server and site folders. It serves a site
 * over HTTPS with a newer mod, scripts and a required mod, and launches the server start as a
 * second JVM driven through its stdin console. The client start then runs in this JVM with its
 * output teed into a buffer. Ordered tests share all of this state: the joined players, the op
 * status and the picked region carry from one test to the next. Helpers poll the server's output
 * lines and tick the client until a condition holds, with bounded waits.
 */
package examples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.decimated.client.feature.MapScreen;
import dev.decimated.client.net.Link;
import dev.decimated.client.script.ClientScripts;
import dev.decimated.client.screen.AdminPanelScreen;
import dev.decimated.client.screen.MainMenu;
import dev.decimated.client.screen.PauseMenu;
import dev.decimated.client.screen.RegionScreen;
import dev.decimated.client.update.ModUpdater;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import net.minecraft.client.gui.screens.ConnectScreen;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import site.Site;

/**
 * Decimated's client linked to its region server, one test per job, in order: the client start here, the server start
 * (web API and /ws, online-mode=false) in its own JVM, both asking the stand-in site on this machine.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DecimatedClientLinkTest {
	/**
	 * Set once in siteServerAndClient and read by every test and helper.
	 */
	static Path gameDir, serverDir, siteDir;
	static int port;
	static Site site;
	static Process server;
	static PrintWriter console;
	/**
	 * A CopyOnWriteArrayList, because the reader thread adds lines while test threads stream over
	 * them in awaitServer.
	 */
	static final List<String> serverOut = new CopyOnWriteArrayList<>();
	static DecimatedClientStart start;
	/** What this JVM prints (the client start's lines and the log), kept as it goes out. */
	static final ByteArrayOutputStream out = new ByteArrayOutputStream();

	@BeforeAll
	static void siteServerAndClient() throws Exception {
		DecimatedMixins.weave(true);
		// Drops and recreates the public schema both JVMs use, so records from earlier runs do not
		// reach the first test's "No record yet.".
		try (Connection c = DecimatedServerStartTest.connect()) {
			c.createStatement().execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
		}
		gameDir = Path.of("target/decimated-link-client").toAbsolutePath();
		serverDir = Path.of("target/decimated-link-server").toAbsolutePath();
		siteDir = Path.of("target/decimated-link-site").toAbsolutePath();
		for (Path dir : List.of(gameDir, serverDir, siteDir)) if (Files.exists(dir)) try (Stream<Path> files = Files.walk(dir)) {
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		// Takes a free port from the OS and closes the socket; the number becomes both the
		// server's web API port and the local region's api URL.
		try (var socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
		Files.createDirectories(siteDir);
		// Resolved against the working directory, not the target folders.
		Files.copy(Path.of("site/updates.json"), siteDir.resolve("updates.json"));
		// the second region's API is refused by the client (neither https nor this machine)
		Files.writeString(siteDir.resolve("regions.json"), "{\"regions\": [{\"id\": \"local\", \"name\": \"This machine\", \"api\": \"http://localhost:"
				+ port + "\", \"address\": \"localhost:25565\"}, {\"id\": \"far\", \"name\": \"Far away\", \"api\": \"http://example.org\", \"address\": \"far.example.org\"}]}");
		// the site over HTTPS (required mods download only from https), its certificate trusted by both JVMs
		Path trust = Path.of("target/decimated-link-site.p12").toAbsolutePath();
		// Copies the keystore out of the resources into one file path that both this JVM and the
		// server JVM can be pointed at.
		try (var in = Site.class.getResourceAsStream("site.p12")) { Files.copy(in, trust, StandardCopyOption.REPLACE_EXISTING); }
		System.setProperty("javax.net.ssl.trustStore", trust.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", "decimated");
		// The site's URL below is built with https, matching the true passed here.
		site = new Site(siteDir, 0, true);
		String siteUrl = "https://localhost:" + site.port();

		// what the site publishes before the server first looks: a newer mod, scripts and a required mod
		publish("decimated.jar", "decimated 1.0.1");
		publish("scripts.js", "client.log('scripts.js from the site');");
		byte[] foo = jar("META-INF/neoforge.mods.toml", "[[mods]]\nmodId=\"foo\"\nversion=\"2.0\"\n");
		Files.write(siteDir.resolve("foo-2.0.jar"), foo);
		// The digest is the hex SHA-256 of the jar's exact bytes; the last test compares the
		// installed copy byte for byte.
		Files.writeString(siteDir.resolve("mods.json"), "{\"mods\": [{\"modId\": \"foo\", \"name\": \"Foo\", \"sha256\": \""
				+ HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(foo)) + "\", \"file\": \"foo-2.0.jar\", \"url\": \"/foo-2.0.jar\"}]}");
		Files.createDirectories(serverDir.resolve("config/decimated"));
		// A separate free port for the game server keeps it apart from the web port above.
		Files.writeString(serverDir.resolve("server.properties"), "online-mode=false\nserver-port=" + DecimatedMigrateTest.freePort() + "\n");
		// Chance 1.0 with min = max = 2 and an empty chance of 0 make every medical crate hold
		// exactly 2 bandages, which the editor test reads back.
		Files.writeString(serverDir.resolve("config/decimated/economy.json"), "{\"lootTables\": {\"medical\": {\"name\": \"Medical\", \"rolls\": "
				+ "[{\"item\": \"bandage\", \"chance\": 1.0, \"min\": 2, \"max\": 2}]}}, \"lootEmptyChance\": 0.0, \"lootChanceMultiplier\": 1.0}");
		// Takes the database settings from this JVM's system properties, so the server uses the
		// same database that was cleared above.
		Files.writeString(serverDir.resolve("config/decimated/server.json"), "{\"database\": {\"url\": \"" + System.getProperty("decimated.db.url")
				+ "\", \"user\": \"" + System.getProperty("decimated.db.user") + "\", \"password\": \"" + System.getProperty("decimated.db.password")
				+ "\"}, \"webServer\": {\"host\": \"localhost\", \"port\": " + port + "}}");
		// The site URL and trust store go in as JVM options, since the server runs in its own JVM.
		server = serverStart(serverDir, serverOut, "-Ddecimated.site=" + siteUrl, "-Djavax.net.ssl.trustStore=" + trust, "-Djavax.net.ssl.trustStorePassword=decimated");
		// Autoflush sends each println to the server's stdin at once.
		console = new PrintWriter(server.getOutputStream(), true, StandardCharsets.UTF_8);
		// Blocks, at most 90 s, until the server prints Done!.
		awaitServer("Done!");

		// the player's own script, the installed mod (with its built-in pack)
		Files.createDirectories(gameDir.resolve("config/decimated/scripts"));
		Files.writeString(gameDir.resolve("config/decimated/scripts/index.js"), "client.on('load', () => client.log('index.js loaded'));");
		Files.createDirectories(gameDir.resolve("mods"));
		// The mod jar holds only the pack's pack.mcmeta, copied from this classpath, which is
		// enough for the client to find its built-in pack.
		Files.write(gameDir.resolve("mods/decimated.jar"), jar("resourcepacks/last_days/pack.mcmeta",
				new String(DecimatedClientLinkTest.class.getResourceAsStream("/resourcepacks/last_days/pack.mcmeta").readAllBytes(), StandardCharsets.UTF_8)));
		// an older copy of the required mod
		Files.write(gameDir.resolve("mods/foo-1.0.jar"), jar("META-INF/neoforge.mods.toml", "[[mods]]\nmodId=\"foo\"\nversion=\"1.0\"\n"));
		System.setProperty("decimated.site", siteUrl);
		// Teed before the client start is made, so all of its lines reach out.
		System.setOut(tee(System.out));
		System.setErr(tee(System.err));
		// At 1920x1080 and GUI scale 3 the screen is 640x360; the click positions in later tests
		// are computed from that width and height.
		Files.writeString(gameDir.resolve("options.txt"), "guiScale:3\n");
		start = new DecimatedClientStart(gameDir, "--width", "1920", "--height", "1080");
	}

	/** The server start on [dir] in its own JVM with the JVM [options], its output lines read into [out]. */
	static Process serverStart(Path dir, List<String> out, String... options) throws IOException {
		// The same java binary and classpath as this JVM.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path")));
		command.addAll(List.of(options));
		// Options are added before the main class name, so they are JVM options and not program
		// arguments.
		command.addAll(List.of("-Dorg.slf4j.simpleLogger.log.dev.decimated=info", "examples.DecimatedServerStart", dir.toString()));
		// Merges stderr into stdout, so the reader sees the log as well.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (var in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null; ) out.add(line);
			} catch (Exception ignored) {
			}
		});
		// A daemon thread so the reader never keeps the JVM alive after the tests.
		reader.setDaemon(true);
		reader.start();
		return process;
	}

	static PrintStream tee(PrintStream to) {
		return new PrintStream(new OutputStream() {
			// Each byte goes to the capture buffer and to the original stream; both overrides are
			// needed so single bytes and arrays are both copied.
			@Override public void write(int b) {
				out.write(b);
				to.write(b);
			}

			@Override public void write(byte[] b, int off, int len) {
				out.write(b, off, len);
				to.write(b, off, len);
			}
		}, true);
	}

	static byte[] jar(String entry, String text) throws Exception {
		var bytes = new ByteArrayOutputStream();
		// Closing the jar finishes the entry and writes its directory before the bytes are taken.
		try (var jar = new JarOutputStream(bytes)) {
			jar.putNextEntry(new JarEntry(entry));
			jar.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	/** Puts [name] on the site with its manifest ({@code decimated.json} / {@code scripts.json}: its SHA-256). */
	static void publish(String name, String content) throws Exception {
		Files.writeString(siteDir.resolve(name), content);
		String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8)));
		// "decimated.jar" gets "decimated.json" and "scripts.js" gets "scripts.json". The version
		// field holds the whole content string, and the digest is over its UTF-8 bytes.
		Files.writeString(siteDir.resolve(name.replaceFirst("\\.(jar|js)$", ".json")), "{\"sha256\": \"" + sha + "\", \"version\": \"" + content + "\"}");
	}

	@AfterAll
	static void stop() throws Exception {
		console.println("stop");
		// Gives the server 20 s to stop by console before killing it.
		if (!server.waitFor(20, java.util.concurrent.TimeUnit.SECONDS)) server.destroy();
		site.stop();
	}

	/** Waits (at most 90 s: the server looks at the site every 600 ticks) for the server start to print [text]. */
	static void awaitServer(String text) throws Exception {
		// 900 waits of 100 ms make 90 s; on failure the message holds every server line so far.
		for (int i = 0; i < 900 && serverOut.stream().noneMatch(l -> l.contains(text)); i++) Thread.sleep(100);
		assertTrue(serverOut.stream().anyMatch(l -> l.contains(text)), () -> String.join("\n", serverOut));
	}

	/** Ticks the client until [done] (background work and the link land on ticks), at most 30 s. */
	static void tickUntil(BooleanSupplier done) throws Exception {
		// 600 ticks of 50 ms make 30 s; it returns without failing, and the assertions that follow
		// report the miss.
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			start.tick();
			Thread.sleep(50);
		}
	}

	/** Whether the next frame draws a text containing [part] (colour codes left in). */
	static boolean shown(String part) {
		// Only the part before the last "' at " is searched, so a number in the coordinates cannot
		// give a false match.
		return start.frame(null).stream().anyMatch(line -> line.startsWith("text '") && line.substring(0, line.lastIndexOf("' at ")).contains(part));
	}

	@Test
	@Order(1)
	void mainMenuShowsTheRegionsStatusTheCardAndThePing() throws Exception {
		tickUntil(() -> start.mc.screen instanceof MainMenu && shown("survivors online") && shown(" ms") && shown("No record yet."));
		assertTrue(shown("No record yet."));
		assertTrue(shown("§f0/20 §7survivors online"));
		// A join on the server side raises the online count from 0 to 1; ctrl+r makes the client
		// fetch it again.
		console.println("join Player");
		awaitServer("Player joined the game");
		start.line("key ctrl+r");
		tickUntil(() -> shown("Player kills: ") && shown("§f1/20 §7survivors online"));
		assertTrue(shown("Player kills: "));
	}

	@Test
	@Order(2)
	void regionScreenListsTheSitesRegionsAndSavesThePick() throws Exception {
		start.line("button LOC");
		tickUntil(() -> shown("1/20"));
		assertTrue(start.mc.screen instanceof RegionScreen);
		assertTrue(shown("This machine"));
		// The far region is dropped because its API is neither https nor this machine.
		assertFalse(shown("Far away"));
		start.line("button This machine");
		// Picking a region saves its API URL as the site in region.json and returns to the main
		// menu.
		assertTrue(Files.readString(gameDir.resolve("config/decimated/region.json")).contains("\"site\": \"http://localhost:" + port + "\""));
		assertTrue(start.mc.screen instanceof MainMenu);
	}

	@Test
	@Order(3)
	void linkBringsThePlayerRosterAndNoticesAndCarriesWaypoints() throws Exception {
		start.line("button Play Online");
		// Play Online connects to the picked region's address.
		assertEquals("localhost:25565", ((ConnectScreen) start.mc.screen).server.ip);
		console.println("join Alex");
		// Alex is made an operator on the server before joining, so the link reports him as admin.
		console.println("op Alex");
		awaitServer("Made Alex a server operator");
		start.line("join Alex");
		tickUntil(() -> Link.INSTANCE.getState() == Link.State.ONLINE && Link.INSTANCE.getRoster() != null && shown("Welcome, "));
		assertTrue(Link.INSTANCE.getPlayer().getAdmin());
		// The two players are the one joined in the first test and Alex.
		assertEquals(2, Link.INSTANCE.getRoster().players().size());
		assertTrue(shown("§aWelcome, §eAlex"));
		console.println("dadmin bleed Alex");
		console.println("crate");
		tickUntil(() -> shown("You're bleeding!") && shown("Supplies landed"));
		assertTrue(shown("You're bleeding!"));
		assertTrue(shown("Supplies landed"));

		start.line("key map");
		tickUntil(() -> start.mc.screen instanceof MapScreen);
		start.line("button + Waypoint here");
		start.line("type Camp");
		start.line("key enter");
		tickUntil(() -> Link.INSTANCE.getPlayer().waypoints().size() == 1);
		assertEquals("Camp", Link.INSTANCE.getPlayer().waypoints().get(0).getName());
		// right-click it (mid-map, where Alex stands) and delete it
		int x = start.mc.screen.width / 2, y = 28 + (start.mc.screen.height - 52) / 2;
		start.line("click " + x + " " + y);
		start.frame(null);
		start.line("click " + x + " " + y + " right");
		start.line("button Delete");
		tickUntil(() -> Link.INSTANCE.getPlayer().waypoints().isEmpty());
		assertTrue(Link.INSTANCE.getPlayer().waypoints().isEmpty());
	}

	@Test
	@Order(4)
	void leaveProtectionShowsItsChipAndARespawnResetsIt() throws Exception {
		start.line("key escape");
		tickUntil(() -> start.mc.screen == null);
		// Alex creates a safe zone around the origin with 20 as its size, then moves to x = 40,
		// which brings up the protection chip.
		for (String line : List.of("move Alex 0 64 0", "as Alex place create spawn 20 safe Spawn", "wait 1", "move Alex 40 64 0")) console.println(line);
		tickUntil(() -> shown("Protected"));
		assertTrue(shown("Protected §7· §f"));
		start.line("respawn");
		// The client's own respawn hides the chip at once.
		assertFalse(shown("Protected"));
		console.println("respawn Alex");
		// Even after the server's respawn sets a safe zone again, the chip stays hidden.
		tickUntil(() -> Link.INSTANCE.getPlayer().getSafeZone() != null);
		assertFalse(shown("Protected"));
	}

	@Test
	@Order(5)
	void pauseMenuHasTheAdminToolsAndStreamsTheServerLog() throws Exception {
		start.line("key escape");
		tickUntil(() -> start.mc.screen instanceof PauseMenu && shown("Editor"));
		// Switches the log view away from the client's log and waits until server lines arrive.
		start.line("button Log: Client");
		tickUntil(() -> !Link.INSTANCE.getServerLog().isEmpty());
		console.println("join Zed");
		tickUntil(() -> shown("[Players] Zed joined at level 0"));
		assertTrue(shown("[Players] Zed joined at level 0"));
		// The streamed line is also in the server's own log file, so the link carries lines as the
		// server logs them.
		assertTrue(Files.readString(serverDir.resolve("logs/latest.log")).contains("[main/INFO] [Decimated]: [Players] Zed joined at level 0"));
		start.line("scroll 1");
		// One notch back from the newest lines brings up the "newer lines" hint, and scrolling
		// forward again removes it.
		assertTrue(shown("newer lines"));
		start.line("scroll -1");
		assertFalse(shown("newer line"));
	}

	@Test
	@Order(6)
	void editorShowsTheWorldThePlayersAndOnesDetailsAndRunsTheActions() throws Exception {
		start.line("button Editor");
		// Three players are known by now: Player, Alex and Zed.
		tickUntil(() -> shown("PLAYERS (3)"));
		assertTrue(start.mc.screen instanceof AdminPanelScreen);
		assertTrue(shown("Day 1 · 3/20 online"));
		assertTrue(shown("LOOT CRATES (0)"));
		// a clan from the box's "Name TAG": a name too short is refused
		int w = start.mc.screen.width;
		// Clicks 10 pixels inside the left edge of a centred box up to 440 wide, near the bottom;
		// at 640x360 that is 110, 315.
		start.line("click " + (w / 2 - Math.min(220, w / 2 - 20) + 10) + " " + (start.mc.screen.height - 45));
		start.line("type x Y");
		start.line("button CLANS");
		start.line("button New clan");
		tickUntil(() -> shown("Clan names are 3-16 letters, numbers or underscores."));
		assertTrue(shown("Clan names are 3-16 letters, numbers or underscores."));
		// Three backspaces erase "x Y" before the valid name and tag are typed.
		for (int i = 0; i < 3; i++) start.line("key backspace");
		start.line("type Wolves WLF");
		start.line("button New clan");
		tickUntil(() -> shown("[WLF] Wolves"));
		assertTrue(shown("Owner: Alex"));

		// a crate and a Doctor that Alex placed, the wild
		console.println("setblock 0 63 3 minecraft:stone");
		console.println("move Alex 0 64 0");
		console.println("look Alex 0.5 63.5 3.5");
		console.println("as Alex lootchest place medical");
		console.println("as Alex dadmin npc doctor");
		awaitServer("Placed a Doctor");
		start.line("button Refresh");
		tickUntil(() -> shown("medical 0, 64, 3") && shown("Doctor"));
		start.line("button medical 0, 64, 3");
		start.line("button Info");
		tickUntil(() -> shown("2 item.decimated.bandage"));
		assertTrue(shown("2 item.decimated.bandage"));
		start.line("button Doctor");
		start.line("button Still");
		tickUntil(() -> shown("Doctor stands still on its spot."));
		assertTrue(shown("Doctor stands still on its spot."));
		start.line("button THE WILD");
		start.line("button Soldier");
		tickUntil(() -> shown("A soldier, "));
		assertTrue(shown("A soldier, "));

		start.line("button Alex");
		tickUntil(() -> shown("0 waypoint(s) · 0 quest(s)"));
		assertTrue(shown("/20 · thirst "));
		assertTrue(shown("Alex · Lv 0 · 0 coins"));
		start.line("button +100 coins");
		tickUntil(() -> shown("Alex · Lv 0 · 100 coins"));
		assertTrue(shown("Gave them 100 coins."));

		// Removing op on the server makes the next refresh refuse the editor, so rights are
		// checked again on the server side.
		console.println("deop Alex");
		awaitServer("Made Alex no longer a server operator");
		start.line("button Refresh");
		tickUntil(() -> shown("Admins only."));
		assertTrue(shown("Admins only."));
	}

	@Test
	@Order(8)
	void signedUpdatesAndRequiredModsInstallABadSignatureIsRefusedAndABroadcastChecksAgain() throws Exception {
		Path pending = gameDir.resolve("config/decimated/pending/decimated.jar");
		// The update waits in the pending folder rather than replacing the installed mod.
		assertTrue(ModUpdater.INSTANCE.getUpdatePending());
		assertEquals("decimated 1.0.1", Files.readString(pending));
		assertTrue(out.toString().contains("[toast] Decimated was updated: Restart Minecraft to finish"), out.toString());
		// The required mod is installed as the site's exact bytes, next to the older copy.
		assertTrue(Arrays.equals(Files.readAllBytes(siteDir.resolve("foo-2.0.jar")), Files.readAllBytes(gameDir.resolve("mods/foo-2.0.jar"))));
		assertTrue(out.toString().contains("[toast] Installed Foo: Restart Minecraft to play on the server"), out.toString());

		// the server sees the changed files on the site (at most 30 s later) and tells the linked client
		publish("decimated.jar", "decimated 1.0.2");
		// A signature file that does not verify, published with 1.0.2, so the client must refuse
		// that update.
		Files.writeString(siteDir.resolve("decimated.jar.sig"), "bm90IGEgc2lnbmF0dXJl");
		publish("scripts.js", "client.log('newer scripts.js from the site');");
		awaitServer("Told 1 mod(s) about a new Decimated mod");
		awaitServer("Told 1 mod(s) about new scripts");
		tickUntil(() -> ModUpdater.INSTANCE.getFailure() != null);
		assertEquals("The mod update's signature is invalid. It was NOT installed.", ModUpdater.INSTANCE.getFailure());
		// The refused update leaves the pending 1.0.1 in place.
		assertEquals("decimated 1.0.1", Files.readString(pending));
		tickUntil(() -> out.toString().contains("[toast] Decimated couldn't update"));
		assertTrue(out.toString().contains("[toast] Decimated couldn't update"));
		// The scripts broadcast still goes through: the newer scripts land in the script cache.
		tickUntil(() -> Files.exists(gameDir.resolve("config/decimated/script-cache/scripts.js")) && read("config/decimated/script-cache/scripts.js").contains("newer"));
		assertTrue(read("config/decimated/script-cache/scripts.js").contains("newer"));
	}

	@Test
	@Order(8)
	void theBuiltInPackIsSelectedAndTheScriptsRunWhereJavetDoes() throws Exception {
		// The built-in pack from the installed mod's jar is selected.
		assertTrue(start.mc.resourcePackRepository.getSelectedIds().contains("decimated/last_days"));
		// On arm64 the script engine reports itself unavailable and the rest of the test is
		// skipped.
		if (DecimatedServerStartTest.ARM64) assertEquals("The script engine isn't available", ClientScripts.INSTANCE.getLastError());
		Assumptions.assumeTrue(!DecimatedServerStartTest.ARM64, "Javet serves no arm64 native library");
		tickUntil(() -> out.toString().contains("index.js loaded"));
		assertTrue(out.toString().contains("Scripts running (the server's + yours)"), out.toString());
		assertTrue(out.toString().contains("index.js loaded"), out.toString());
	}

	static String read(String file) {
		try {
			return Files.readString(gameDir.resolve(file));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
