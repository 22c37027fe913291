package examples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.decimated.client.feature.MapScreen;
import dev.decimated.client.net.Link;
import dev.decimated.client.screen.AdminPanelScreen;
import dev.decimated.client.screen.MainMenu;
import dev.decimated.client.screen.PauseMenu;
import dev.decimated.client.screen.RegionScreen;
import dev.decimated.client.screen.SettingsScreen;
import dev.decimated.client.screen.UpdateLogScreen;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.minecraft.client.gui.screens.ConnectScreen;

import org.junit.jupiter.api.AfterAll;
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
	static Path gameDir, serverDir, siteDir;
	static int port;
	static Site site;
	static Process server;
	static PrintWriter console;
	static final List<String> serverOut = new CopyOnWriteArrayList<>();
	static DecimatedClientStart start;

	@BeforeAll
	static void siteServerAndClient() throws Exception {
		try (Connection c = DecimatedServerStartTest.connect()) {
			c.createStatement().execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
		}
		gameDir = Path.of("target/decimated-link-client").toAbsolutePath();
		serverDir = Path.of("target/decimated-link-server").toAbsolutePath();
		siteDir = Path.of("target/decimated-link-site").toAbsolutePath();
		for (Path dir : List.of(gameDir, serverDir, siteDir)) if (Files.exists(dir)) try (Stream<Path> files = Files.walk(dir)) {
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		try (var socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
		Files.createDirectories(siteDir);
		Files.copy(Path.of("site/updates.json"), siteDir.resolve("updates.json"));
		// the second region's API is refused by the client (neither https nor this machine)
		Files.writeString(siteDir.resolve("regions.json"), "{\"regions\": [{\"id\": \"local\", \"name\": \"This machine\", \"api\": \"http://localhost:"
				+ port + "\", \"address\": \"localhost:25565\"}, {\"id\": \"far\", \"name\": \"Far away\", \"api\": \"http://example.org\", \"address\": \"far.example.org\"}]}");
		site = new Site(siteDir, 0);
		String siteUrl = "http://localhost:" + site.port();

		Files.createDirectories(serverDir.resolve("config/decimated"));
		Files.writeString(serverDir.resolve("server.properties"), "online-mode=false\n");
		Files.writeString(serverDir.resolve("config/decimated/server.json"), "{\"database\": {\"url\": \"" + System.getProperty("decimated.db.url")
				+ "\", \"user\": \"" + System.getProperty("decimated.db.user") + "\", \"password\": \"" + System.getProperty("decimated.db.password")
				+ "\"}, \"webServer\": {\"host\": \"localhost\", \"port\": " + port + "}}");
		server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
				"-Ddecimated.site=" + siteUrl, "-Dorg.slf4j.simpleLogger.log.dev.decimated=info", "examples.DecimatedServerStart", serverDir.toString())
				.redirectErrorStream(true).start();
		console = new PrintWriter(server.getOutputStream(), true, StandardCharsets.UTF_8);
		Thread reader = new Thread(() -> {
			try (var in = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null; ) serverOut.add(line);
			} catch (Exception ignored) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		awaitServer("Done!");

		// a setting saved by the last run
		Files.createDirectories(gameDir.resolve("config/decimated"));
		Files.writeString(gameDir.resolve("config/decimated/settings.json"), "{\"minimap\": false}");
		System.setProperty("decimated.site", siteUrl);
		start = new DecimatedClientStart(gameDir);
	}

	@AfterAll
	static void stop() throws Exception {
		console.println("stop");
		if (!server.waitFor(20, java.util.concurrent.TimeUnit.SECONDS)) server.destroy();
		site.stop();
	}

	/** Waits (at most 60 s) for the server start to print a line containing [text]. */
	static void awaitServer(String text) throws Exception {
		for (int i = 0; i < 600 && serverOut.stream().noneMatch(l -> l.contains(text)); i++) Thread.sleep(100);
		assertTrue(serverOut.stream().anyMatch(l -> l.contains(text)), () -> String.join("\n", serverOut));
	}

	/** Ticks the client until [done] (background work and the link land on ticks), at most 30 s. */
	static void tickUntil(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			start.tick();
			Thread.sleep(50);
		}
	}

	/** Whether the next frame draws a text containing [part] (colour codes left in). */
	static boolean shown(String part) {
		return start.frame(null).stream().anyMatch(line -> line.startsWith("text '") && line.substring(0, line.lastIndexOf("' at ")).contains(part));
	}

	@Test
	@Order(1)
	void mainMenuShowsTheRegionsStatusTheCardThePingAndTheUpdateLog() throws Exception {
		tickUntil(() -> start.mc.screen instanceof MainMenu && shown("survivors online") && shown(" ms") && shown("No record yet."));
		assertTrue(shown("No record yet."));
		assertTrue(shown("§f0/20 §7survivors online"));
		start.line("button Update log  »");
		tickUntil(() -> shown("Hordes come at nightfall"));
		assertTrue(start.mc.screen instanceof UpdateLogScreen);
		start.line("key escape");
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
		assertFalse(shown("Far away"));
		start.line("button This machine");
		assertTrue(Files.readString(gameDir.resolve("config/decimated/region.json")).contains("\"site\": \"http://localhost:" + port + "\""));
		assertTrue(start.mc.screen instanceof MainMenu);
	}

	@Test
	@Order(3)
	void linkBringsThePlayerRosterAndNoticesAndCarriesWaypoints() throws Exception {
		start.line("button Play Online");
		assertEquals("localhost:25565", ((ConnectScreen) start.mc.screen).server.ip);
		console.println("join Alex");
		console.println("op Alex");
		awaitServer("Made Alex a server operator");
		start.line("join Alex");
		tickUntil(() -> Link.INSTANCE.getState() == Link.State.ONLINE && Link.INSTANCE.getRoster() != null && shown("Welcome, "));
		assertTrue(Link.INSTANCE.getPlayer().getAdmin());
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
	}

	@Test
	@Order(4)
	void pauseMenuHasTheAdminToolsAndStreamsTheServerLog() throws Exception {
		start.line("key escape");
		tickUntil(() -> start.mc.screen == null);
		start.line("key escape");
		tickUntil(() -> start.mc.screen instanceof PauseMenu && shown("Editor"));
		start.line("button Log: Client");
		tickUntil(() -> !Link.INSTANCE.getServerLog().isEmpty());
		console.println("join Zed");
		tickUntil(() -> shown("Zed joined at level 0"));
		assertTrue(Link.INSTANCE.getServerLog().stream().anyMatch(l -> l.getText().equals("[Players] Zed joined at level 0")));
		assertTrue(Files.readString(serverDir.resolve("logs/latest.log")).contains("[main/INFO] [Decimated]: [Players] Zed joined at level 0"));

		start.line("button Editor");
		tickUntil(() -> shown("LOOT CRATES"));
		assertTrue(start.mc.screen instanceof AdminPanelScreen);
		console.println("deop Alex");
		awaitServer("Made Alex no longer a server operator");
		start.line("button Refresh");
		tickUntil(() -> shown("Admins only."));
		assertTrue(shown("Admins only."));
	}

	@Test
	@Order(6)
	void settingsScreenSavesEachToggle() throws Exception {
		start.line("key escape");
		tickUntil(() -> start.mc.screen instanceof PauseMenu);
		start.line("button Settings  »");
		assertTrue(start.mc.screen instanceof SettingsScreen);
		assertTrue(shown("OFF"));
		start.line("button Minimap");
		assertTrue(Files.readString(gameDir.resolve("config/decimated/settings.json")).replaceAll("\\s", "").contains("\"minimap\":true"));
	}
}
