package examples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.decimated.region.RegionNetwork;
import dev.decimated.server.ServerConfig;
import dev.decimated.server.ServerScripts;
import dev.decimated.server.core.Events;
import dev.decimated.server.db.Db;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Decimated's dedicated server through its start, one test per job, in order, on the PostgreSQL the settings name. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DecimatedServerStartTest {
	static final boolean ARM64 = "aarch64".equals(System.getProperty("os.arch"));
	static Path gameDir;
	static int port;
	static DecimatedServerStart start;

	@BeforeAll
	static void emptyDatabaseAndGameDir() throws Exception {
		DecimatedMixins.weave(false);
		try (Connection c = connect()) {
			c.createStatement().execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
		}
		gameDir = Path.of("target/decimated-server").toAbsolutePath();
		if (Files.exists(gameDir)) try (Stream<Path> files = Files.walk(gameDir)) {
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		Files.createDirectories(gameDir.resolve("config/decimated"));
		try (var socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
		Files.writeString(gameDir.resolve("config/decimated/server.json"), "{\"database\": {\"url\": \"" + System.getProperty("decimated.db.url")
				+ "\", \"user\": \"" + System.getProperty("decimated.db.user") + "\", \"password\": \"" + System.getProperty("decimated.db.password")
				+ "\"}, \"webServer\": {\"host\": \"localhost\", \"port\": " + port + "}}");
		Files.writeString(gameDir.resolve("config/decimated/economy.json"), "{\"starterKit\": [{\"item\": \"minecraft:stick\", \"amount\": 2}]}");
		System.setProperty("fml.gameDir", gameDir.toString());
		DecimatedServerStart.placeScriptEngine(gameDir);
	}

	static Connection connect() throws Exception {
		return DriverManager.getConnection(System.getProperty("decimated.db.url"), System.getProperty("decimated.db.user"),
				System.getProperty("decimated.db.password"));
	}

	static long count(String sql) throws Exception {
		try (Connection c = connect(); ResultSet rs = c.createStatement().executeQuery(sql)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	/** Ticks until [done] (database callbacks land on ticks), at most 5 s. */
	static void tickUntil(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			start.tick();
			Thread.sleep(50);
		}
	}

	static ServerPlayer player(String name) { return start.server.getPlayerList().getPlayerByName(name); }

	static String last(List<Component> messages) { return messages.isEmpty() ? "" : messages.get(messages.size() - 1).getString(); }

	/** Runs a console line and ticks until the one it speaks to (player or console) was told something new. */
	static String run(String name, String line) throws Exception {
		List<Component> told = name == null ? start.server.consoleMessages() : player(name).receivedMessages();
		int before = told.size();
		start.line(name == null ? line : "as " + name + " " + line);
		tickUntil(() -> told.size() > before);
		return told.size() > before ? told.get(before).getString() : "";
	}

	static int sticks(ServerPlayer player) {
		return player.getInventory().items.stream().filter(s -> s.is(Items.STICK)).mapToInt(s -> s.getCount()).sum();
	}

	@Test
	@Order(1)
	void startWritesConfigMigratesAndStartsEveryModule() throws Exception {
		PrintStream err = System.err;
		var log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			start = new DecimatedServerStart();
		} finally {
			System.setErr(err);
		}
		JsonObject config = JsonParser.parseString(Files.readString(ServerConfig.Companion.file())).getAsJsonObject();
		assertEquals("decimated/scripts", config.getAsJsonObject("scripts").get("folder").getAsString());
		assertEquals(10, config.getAsJsonObject("clearLag").get("intervalMinutes").getAsInt());
		assertEquals(8, config.getAsJsonObject("database").get("poolSize").getAsInt());
		assertTrue(log.toString().contains("Database ready"), log.toString());
		assertTrue(log.toString().contains("Decimated loaded in"), log.toString());
		assertFalse(log.toString().contains("Failed to load"), log.toString());
		assertEquals(7, count("SELECT max(version) FROM schema_version"));
		assertEquals(16, count("SELECT count(*) FROM information_schema.tables WHERE table_schema = 'public'"));
		new Socket("localhost", port).close();
		if (ARM64) assertEquals("The script engine isn't available", ServerScripts.INSTANCE.getLastError());
	}

	@Test
	@Order(2)
	void scriptsRun() {
		Assumptions.assumeTrue(!ARM64, "Javet serves no arm64 native library");
		assertNull(ServerScripts.INSTANCE.getLastError());
		assertTrue(ServerScripts.INSTANCE.getRuntime() != null);
	}

	@Test
	@Order(3)
	void joinRecordsThePlayerGivesTheKitOnceAndSendsTheRegion() throws Exception {
		start.line("join Alex");
		tickUntil(() -> sticks(player("Alex")) > 0);
		assertEquals(2, sticks(player("Alex")));
		assertEquals(1, count("SELECT count(*) FROM players WHERE name = 'Alex'"));
		assertTrue(player("Alex").connection.sentPackets().stream().anyMatch(p -> p instanceof RegionNetwork.RegionInfo));
		start.line("quit Alex");
		assertNull(player("Alex"));
		start.line("join Alex");
		for (int i = 0; i < 20; i++) start.tick();
		Thread.sleep(500);
		for (int i = 0; i < 20; i++) start.tick();
		assertEquals(0, sticks(player("Alex")));
		assertEquals(1, count("SELECT count(*) FROM players"));
		start.line("join Bob");
	}

	@Test
	@Order(4)
	void decimatedCommandsForConsoleAndOpsOnly() throws Exception {
		assertTrue(run(null, "decimated status").contains("Database: §aconnected"));
		assertTrue(run("Bob", "decimated status").startsWith("Unknown command"));
		start.line("op Alex");
		assertTrue(run("Alex", "decimated status").contains("Database: §aconnected"));
		String reload = run("Alex", "decimated reload");
		assertTrue(ARM64 ? reload.equals("§cReload failed: scripts: The script engine isn't available") : reload.startsWith("§aReloaded"), reload);
	}

	@Test
	@Order(5)
	void gameplayCommands() throws Exception {
		ServerPlayer alex = player("Alex");
		start.line("move Alex 10 64 -20");
		assertEquals("§aHome set!", run("Alex", "sethome"));
		start.line("move Alex 300 80 300");
		assertEquals("§aWelcome home.", run("Alex", "home"));
		assertEquals(10, alex.blockPosition().getX());
		assertEquals(-20, alex.blockPosition().getZ());
		start.line("move Alex 50 70 50");
		assertEquals("§aSpawn set to 50, 70, 50.", run("Alex", "setspawn"));
		start.line("move Alex 0 0 0");
		assertEquals("§aTeleported to spawn.", run("Alex", "spawn"));
		assertEquals(50, alex.blockPosition().getX());
		assertTrue(run("Bob", "spawn").startsWith("Unknown command"));
		player("Bob").setHealth(3);
		assertEquals("§aHealed Bob", run(null, "heal Bob"));
		assertEquals(player("Bob").getMaxHealth(), player("Bob").getHealth());
		assertEquals("§cNobody isn't online.", run(null, "heal Nobody"));
		run("Bob", "credits");
		assertTrue(player("Bob").receivedMessages().stream().anyMatch(m -> m.getString().equals("§7Mods: §fDecimated")));
		assertEquals("§6§lBob's survival record", run("Alex", "stats Bob"));
		assertEquals("§6§lRichest Players", run("Bob", "top coins"));
		assertTrue(run("Alex", "top nonsense").startsWith("§cUsage: /top [zombies|"));
		assertTrue(run(null, "clearlag status").startsWith("§7Next automatic cleanup in"));
		assertEquals("§cUse /clearlag <run|count|status>.", run(null, "clearlag bogus"));
		Db.INSTANCE.close();
		assertEquals("§cThe database is offline. Try again in a moment.", run("Alex", "sethome"));
		assertTrue(Db.INSTANCE.connect(ServerConfig.Companion.load().getDatabase()));
	}

	@Test
	@Order(6)
	void stopClosesWebGameScriptsAndDatabase() {
		start.line("stop");
		assertFalse(start.running);
		assertThrows(java.io.IOException.class, () -> new Socket("localhost", port).close());
		assertFalse(Events.INSTANCE.getRunning());
		assertNull(ServerScripts.INSTANCE.getRuntime());
		assertFalse(Db.INSTANCE.getReady());
	}
}
