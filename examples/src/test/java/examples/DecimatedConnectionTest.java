/*
 * Joins a client started in this JVM to a server run as a separate process and drives both in the
 * order the Order annotations set. Setup clears the database schema, wipes both working
 * directories, picks two free ports, writes the server's properties and decimated config, starts
 * the server and a local Site with one mod listing, then creates the client. The server is driven
 * through its console by server(...), which notes the output size before sending and waits for
 * matching text after it; the client is driven by start.line commands and the link test's
 * tickUntil and shown helpers. Later tests rely on state left by earlier ones, such as Alex being
 * online, opped and holding items.
 */
package examples;

import static examples.DecimatedClientLinkTest.shown;
import static examples.DecimatedClientLinkTest.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.decimated.client.gear.GearClient;
import dev.decimated.client.net.Link;
import dev.decimated.client.screen.PauseMenu;
import dev.decimated.gear.GogglesItem;

import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.world.inventory.ClickType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import site.Site;

/**
 * The client start joined to the server start over the game connection, one test per job, in order: the server start
 * (its game port and web API on free ports, online-mode=false) in its own JVM, the client start here.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DecimatedConnectionTest {
	/**
	 * Made absolute and deleted at setup, so every run starts from empty client and server
	 * folders.
	 */
	static Path gameDir, serverDir;
	/**
	 * Picked by binding ServerSocket(0) and closing it again, so they are free at that moment but
	 * not held for the server.
	 */
	static int gamePort, webPort;
	/**
	 * Replaced by startServer when the last test restarts the server.
	 */
	static Process server;
	/**
	 * Autoflushing, so each println reaches the server console at once.
	 */
	static PrintWriter console;
	/**
	 * A copy-on-write list, so waits can scan it while new lines are appended; waits index into it
	 * by position.
	 */
	static final List<String> serverOut = new CopyOnWriteArrayList<>();
	static DecimatedClientStart start;
	static Site site;

	@BeforeAll
	static void serverAndClient() throws Exception {
		try (Connection c = DecimatedServerStartTest.connect()) {
			// Dropping and recreating the public schema removes all tables, so the server starts
			// from an empty database.
			c.createStatement().execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
		}
		gameDir = Path.of("target/decimated-connection-client").toAbsolutePath();
		serverDir = Path.of("target/decimated-connection-server").toAbsolutePath();
		// Reverse path order puts children before their parent, so each directory is already empty
		// when it is deleted.
		for (Path dir : List.of(gameDir, serverDir)) if (Files.exists(dir)) try (Stream<Path> files = Files.walk(dir)) {
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		// Both sockets are open together so the two ports differ, and closing them frees the ports
		// for the server.
		try (var a = new ServerSocket(0); var b = new ServerSocket(0)) {
			gamePort = a.getLocalPort();
			webPort = b.getLocalPort();
		}
		Files.createDirectories(serverDir.resolve("config/decimated"));
		Files.writeString(serverDir.resolve("server.properties"), "online-mode=false\nserver-port=" + gamePort + "\n");
		// A bandage sells for 20 coins per 2 in shop slot 0 and is bought back at 10 each; the
		// shop and trader tests check these sums.
		Files.writeString(serverDir.resolve("config/decimated/economy.json"), "{\"shop\": [{\"item\": \"bandage\", \"price\": 20, \"amount\": 2, \"slot\": 0}], \"sellPrices\": {\"bandage\": 10}}");
		// Database settings come from system properties, and the public URL and join address use
		// the chosen ports; the join test checks that address in the client's region.json.
		Files.writeString(serverDir.resolve("config/decimated/server.json"), "{\"database\": {\"url\": \"" + System.getProperty("decimated.db.url")
				+ "\", \"user\": \"" + System.getProperty("decimated.db.user") + "\", \"password\": \"" + System.getProperty("decimated.db.password")
				+ "\"}, \"webServer\": {\"host\": \"localhost\", \"port\": " + webPort + ", \"region\": \"This machine\", \"publicUrl\": \"http://localhost:"
				+ webPort + "\", \"joinAddress\": \"localhost:" + gamePort + "\"}}");
		startServer();
		// the site lists a required mod the client can't install (its link isn't https)
		Path siteDir = Path.of("target/decimated-connection-site").toAbsolutePath();
		Files.createDirectories(siteDir);
		Files.writeString(siteDir.resolve("mods.json"), "{\"mods\": [{\"modId\": \"foo\", \"name\": \"Foo\", \"sha256\": \"00\", \"file\": \"foo-2.0.jar\", \"url\": \"/foo-2.0.jar\"}]}");
		// Port 0 lets the site pick a free port, read back through site.port().
		site = new Site(siteDir, 0);
		System.setProperty("decimated.site", "http://localhost:" + site.port());
		// Client output is also copied into the link test's buffer, which printed() searches.
		System.setOut(DecimatedClientLinkTest.tee(System.out));
		// the link test's helpers tick and draw this client
		DecimatedClientLinkTest.start = start = new DecimatedClientStart(gameDir);
	}

	/** The server start in its own JVM, its output read into [serverOut]. */
	static void startServer() throws Exception {
		// Noting the size first means the wait for Done! matches only lines from this start, which
		// matters when the server is restarted.
		int from = serverOut.size();
		server = DecimatedClientLinkTest.serverStart(serverDir, serverOut, "-Ddecimated.site=http://localhost");
		console = new PrintWriter(server.getOutputStream(), true, StandardCharsets.UTF_8);
		awaitServer(from, "Done!");
	}

	@AfterAll
	static void stop() throws Exception {
		console.println("stop");
		// The server gets 20 seconds to stop after the stop command before it is killed.
		if (!server.waitFor(20, TimeUnit.SECONDS)) server.destroy();
		site.stop();
	}

	/** Sends [line] to the server console and waits (at most 30 s) for a line after it containing [text]. */
	static void server(String line, String text) throws Exception {
		// Taken before sending, so text already printed earlier cannot satisfy the wait.
		int from = serverOut.size();
		console.println(line);
		awaitServer(from, text);
	}

	static void awaitServer(int from, String text) throws Exception {
		// Polls every 100 ms up to 300 times, about 30 s, then asserts once more so a failure
		// lists all server output.
		BooleanSupplier said = () -> serverOut.stream().skip(from).anyMatch(l -> l.contains(text));
		for (int i = 0; i < 300 && !said.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(said.getAsBoolean(), () -> text + " not in:\n" + String.join("\n", serverOut));
	}

	/**
	 * Searches all client output so far, so text printed in an earlier test also counts.
	 */
	static boolean printed(String part) { return DecimatedClientLinkTest.out.toString().contains(part); }

	@Test
	@Order(1)
	void joinGoesThroughTheLoadingScreensAndBringsTheRegion() throws Exception {
		start.line("join Alex localhost:" + gamePort);
		assertTrue(shown("Connecting to the outbreak"));
		// Waits until Alex is in the world with no screen open, region.json is written and the
		// server has synced Alex's gear; the empty head slot shows the sync arrived before any
		// goggles exist.
		tickUntil(() -> start.mc.player != null && start.mc.screen == null && Files.exists(gameDir.resolve("config/decimated/region.json"))
				&& GearClient.INSTANCE.worn(start.mc.player.getId()) != null);
		awaitServer(0, "Alex joined the game");
		assertTrue(GearClient.INSTANCE.worn(start.mc.player.getId()).getHead().isEmpty());
		assertTrue(Files.readString(gameDir.resolve("config/decimated/region.json")).contains("\"address\": \"localhost:" + gamePort + "\""));
	}

	@Test
	@Order(2)
	void proneKeyLaysTheServersPlayerDownAndUp() throws Exception {
		start.line("key prone");
		start.tick();
		Thread.sleep(300);
		server("where Alex", "in minecraft:overworld, forced pose SWIMMING");
		start.line("key prone");
		start.tick();
		Thread.sleep(300);
		server("where Alex", "in minecraft:overworld");
		// The last line must end right at the dimension, showing the forced pose was cleared by
		// the second press.
		assertTrue(serverOut.get(serverOut.size() - 1).endsWith("minecraft:overworld"));
	}

	@Test
	@Order(3)
	void gogglesKeyFlipsWornGogglesDownOnTheServerAndTheClientsOwnGearShowsIt() throws Exception {
		start.line("key goggles");
		// Without goggles the server answers on the action bar; after they are given and used, the
		// synced head slot holds them, and the key then flips them down.
		tickUntil(() -> printed("[action bar] You're not wearing goggles."));
		assertTrue(printed("[action bar] You're not wearing goggles."));
		server("give Alex decimated:night_vision_goggles", "Gave 1");
		console.println("rightclick Alex");
		tickUntil(() -> GearClient.INSTANCE.worn(start.mc.player.getId()).getHead().getItem() instanceof GogglesItem);
		start.line("key goggles");
		tickUntil(() -> GogglesItem.Companion.isDown(GearClient.INSTANCE.worn(start.mc.player.getId()).getHead()));
		assertTrue(GogglesItem.Companion.isDown(GearClient.INSTANCE.worn(start.mc.player.getId()).getHead()));
	}

	@Test
	@Order(4)
	void adminGodButtonTypedCommandAndChatRunOnTheServer() throws Exception {
		server("op Alex", "Made Alex a server operator");
		// The op change must reach the client's Link record before the pause menu is opened and
		// the God mode button looked for.
		tickUntil(() -> Link.INSTANCE.getPlayer() != null && Link.INSTANCE.getPlayer().getAdmin());
		start.line("key escape");
		tickUntil(() -> start.mc.screen instanceof PauseMenu && shown("God mode"));
		start.line("button God mode");
		tickUntil(() -> printed("[chat] §7God mode §aon."));
		awaitServer(0, "God mode on for Alex");
		start.line("key escape");
		start.line("say /dadmin heal Alex");
		start.line("say what a badword");
		tickUntil(() -> printed("[chat] §aFully healed Alex.") && printed("[chat] §cWatch your language."));
		assertTrue(printed("[chat] §aFully healed Alex."));
		assertTrue(printed("[chat] §cWatch your language."));
	}

	@Test
	@Order(5)
	void tabListHasTheServersPlayersAndTheShopOpensWithThePanelAndBuys() throws Exception {
		server("join Zed", "Zed joined the game");
		// Zed joins from the server console, and the tab list is opened only once the client lists
		// both players.
		tickUntil(() -> start.mc.connection.getListedOnlinePlayers().size() == 2);
		start.line("key tab 1");
		assertTrue(shown("Zed"));
		server("dadmin coins Alex set 60", "Set 60 coins for Alex.");
		start.line("say /shop");
		tickUntil(() -> start.mc.screen instanceof ContainerScreen && shown("Survivor Shop") && shown("Infection"));
		// Finds the bandage stack of 2 in the drawn frame, takes its position from the last word
		// and clicks 8 pixels right and down from it; Alex's 60 coins cover the price of 20.
		String bandage = start.frame(null).stream().filter(l -> l.startsWith("item 2 decimated:bandage at ")).findFirst().orElseThrow();
		String[] xy = bandage.substring(bandage.lastIndexOf(' ') + 1).split(",");
		start.click(Integer.parseInt(xy[0]) + 8, Integer.parseInt(xy[1]) + 8);
		awaitServer(0, "Alex bought bandage x2 for 20 coins");
	}

	@Test
	@Order(6)
	void escapeClosesTheMenuOnTheServerSoTheScrapTraderPaysAndGivesTheRestBack() throws Exception {
		// Escape closes the shop, e opens the inventory and escape closes it, after which the
		// server must report Alex's own inventory as the open menu.
		start.line("key escape");
		start.line("key e");
		start.line("key escape");
		Thread.sleep(300);
		server("menu Alex", "[Alex menu] Alex's inventory");
		server("give Alex minecraft:stick", "Gave 1");
		console.println("as Alex dadmin npc trader");
		console.println("rightclick Alex entity Scrap Trader");
		tickUntil(() -> start.mc.screen instanceof ContainerScreen && shown("Scrap Trader"));
		// Each pair picks up the stack in player slot 54 or 55 and drops it in trader slot 0 or 1;
		// closing the menu then pays for the two bandages (2 x 10 = 20 coins) and returns the
		// stick.
		for (int slot : new int[] {54, 0, 55, 1}) start.mc.gameMode.handleInventoryMouseClick(start.mc.player.containerMenu.containerId, slot, 0, ClickType.PICKUP, start.mc.player);
		Thread.sleep(300);
		start.line("key escape");
		awaitServer(0, "[Alex] §aSold 2 item(s) for §e20 coins§a. §7The rest came back.");
		// Noted before this listing, so the stick must appear in the listing after the sale, not
		// an earlier one.
		int from = serverOut.size();
		server("menu Alex", "[Alex menu] Alex's inventory");
		awaitServer(from, "minecraft:stick");
	}

	@Test
	@Order(7)
	void serverListPingShowsTheMotdByDayAndByNight() throws Exception {
		// Each ping waits 5.5 s after the time change so the status the client reads reflects the
		// new time of day.
		server("time night", "Set the time to 13000");
		Thread.sleep(5500);
		start.line("serverlist localhost:" + gamePort);
		assertTrue(printed("§9☽ §9Day 1 §8• §f"));
		server("time day", "Set the time to 1000");
		Thread.sleep(5500);
		start.line("serverlist localhost:" + gamePort);
		assertTrue(printed("§e☀ §eDay 1 §8• §f"));
		// Two survivors are Alex and Zed, both still online.
		assertTrue(printed("§a2 §7survivors alive"));
		start.line("serverlist localhost:" + DecimatedMigrateTest.freePort());
		assertTrue(printed("Can't connect to server"));
	}

	@Test
	@Order(7)
	void joiningAgainFromTheWorldClosesTheOldConnectionAndEntersTheNewOne() throws Exception {
		// Taken once, so every later wait in this test matches only lines from here on; joining as
		// Bob from inside the world must first drop Alex.
		int from = serverOut.size();
		start.line("join Bob localhost:" + gamePort);
		tickUntil(() -> start.mc.player != null && start.mc.screen == null && start.mc.user.getName().equals("Bob"));
		awaitServer(from, "Alex left the game");
		awaitServer(from, "Bob joined the game");
		assertTrue(start.mc.player != null && start.mc.screen == null);
		start.line("join Alex localhost:" + gamePort);
		tickUntil(() -> start.mc.player != null && start.mc.screen == null && Link.INSTANCE.getState() == Link.State.ONLINE);
		awaitServer(from, "Alex joined the game");
	}

	@Test
	@Order(8)
	void aLeftClickOnEmptyAirWithAGunIsGunfireOnTheServer() throws Exception {
		server("dadmin debug on", "Debug logging on");
		// Alex is moved to 0, -64, 0 and a zombie is spawned 20 blocks away, near enough for the
		// gunfire line to report what it drew.
		console.println("move Alex 0 -64 0");
		server("where Alex", "Alex is at 0, -64, 0");
		server("spawnmob minecraft:zombie 20 -64 0", "Spawned");
		server("give Alex pointblank:glock17", "Gave 1");
		// Tries hotbar slots 0 to 8 and stops once the server's last answer shows the glock held;
		// each hold waits for that answer before the check runs again.
		for (int slot = 0; slot < 9 && !serverOut.get(serverOut.size() - 1).contains("holds 1 pointblank:glock17"); slot++) server("hold Alex " + slot, "Alex holds");
		int from = serverOut.size();
		// Posting the event on the client bus reaches GearClient's listener, which sends
		// LeftClickEmpty to the server, where debug logging prints the Noise line.
		NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickEmpty(start.mc.player));
		awaitServer(from, "[Noise] Gunfire by Alex drew ");
	}

	@Test
	@Order(9)
	void kickShowsTheReasonAndDisconnectLogsOut() throws Exception {
		server("kick Alex Too loud", "Kicked Alex: Too loud");
		tickUntil(() -> start.mc.screen instanceof DisconnectedScreen);
		assertTrue(shown("Too loud"));
		start.line("join Alex localhost:" + gamePort);
		tickUntil(() -> start.mc.player != null && start.mc.screen == null && Link.INSTANCE.getState() == Link.State.ONLINE);
		start.line("key escape");
		int from = serverOut.size();
		start.line("button Disconnect");
		start.tick();
		awaitServer(from, "Alex left the game");
		// The Disconnect button must leave the client link offline, not only close the world.
		assertEquals(Link.State.OFFLINE, Link.INSTANCE.getState());

		// the server restarted with a mod the client hasn't got refuses it; the banner says what couldn't be installed
		console.println("stop");
		assertTrue(server.waitFor(30, TimeUnit.SECONDS));
		Files.createDirectories(serverDir.resolve("mods"));
		// The jar holds only a mods.toml naming foo version 2.0, which the client's banner later
		// reports as Foo 2.0.
		Files.write(serverDir.resolve("mods/foo-2.0.jar"), DecimatedClientLinkTest.jar("META-INF/neoforge.mods.toml",
				"[[mods]]\nmodId=\"foo\"\nversion=\"2.0\"\ndisplayName=\"Foo\"\n"));
		startServer();
		start.line("join Alex localhost:" + gamePort);
		tickUntil(() -> start.mc.screen instanceof DisconnectedScreen && shown("Couldn't install Foo"));
		assertTrue(shown("This server needs mods you don't have: Foo 2.0"));
		// The guide link uses the site set by this JVM's decimated.site property, so its port is
		// site.port().
		assertTrue(shown("⚠ Couldn't install Foo: get it at http://localhost:" + site.port() + "/guide"));
	}
}
