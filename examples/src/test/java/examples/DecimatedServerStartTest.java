/*
 * Drives the server start end to end against the PostgreSQL named by the decimated.db.* system
 * properties. Setup empties the public schema and a game directory under target, then writes
 * server and economy settings that include a free web port. Test 1 builds the one shared start,
 * and every later test drives it through console lines and manual ticks. Tests run in @Order
 * sequence and lean on each other's state: Alex, Bob, Cara and Dan join in earlier tests and are
 * reused later, and the last test stops everything. Database results land on ticks, so helpers
 * tick and sleep until a condition holds before asserting.
 */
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
import dev.decimated.server.game.Conditions;
import dev.decimated.server.game.SafeZones;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Decimated's dedicated server through its start, one test per job, in order, on the PostgreSQL the settings name. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DecimatedServerStartTest {
	/**
	 * Switches expectations wherever the script engine is involved: on aarch64 the tests expect it
	 * to report as unavailable rather than run.
	 */
	static final boolean ARM64 = "aarch64".equals(System.getProperty("os.arch"));
	/**
	 * Shared across all tests because they run as one ordered session; start stays null until test
	 * 1 assigns it, so any later test run alone fails on it.
	 */
	static Path gameDir;
	static int port;
	static DecimatedServerStart start;

	@BeforeAll
	static void emptyDatabaseAndGameDir() throws Exception {
		DecimatedMixins.weave(false);
		try (Connection c = connect()) {
			// Drops every table in the public schema so migrations start from nothing; test 1
			// relies on this when it expects schema version 7 and exactly 16 tables.
			c.createStatement().execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
		}
		gameDir = Path.of("target/decimated-server").toAbsolutePath();
		if (Files.exists(gameDir)) try (Stream<Path> files = Files.walk(gameDir)) {
			// Reverse order visits children before their parent directory, so each directory is
			// already empty when its own delete runs.
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		Files.createDirectories(gameDir.resolve("config/decimated"));
		// Binding port 0 lets the OS pick a free port, which is released at once and written into
		// the settings; test 1 connects to it and test 99 expects the connection to be refused.
		try (var socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
		Files.writeString(gameDir.resolve("config/decimated/server.json"), "{\"database\": {\"url\": \"" + System.getProperty("decimated.db.url")
				+ "\", \"user\": \"" + System.getProperty("decimated.db.user") + "\", \"password\": \"" + System.getProperty("decimated.db.password")
				+ "\"}, \"webServer\": {\"host\": \"localhost\", \"port\": " + port + "}}");
		// The starter kit of 2 sticks is what test 3 counts after the first join, and the military
		// table backs the loot crate placed in test 25.
		Files.writeString(gameDir.resolve("config/decimated/economy.json"), "{\"starterKit\": [{\"item\": \"minecraft:stick\", \"amount\": 2}], "
				+ "\"lootTables\": {\"military\": {\"rolls\": [{\"item\": \"minecraft:stick\", \"chance\": 1.0}]}}}");
		// Points the start at the freshly emptied directory; it must be set before test 1
		// constructs the start.
		System.setProperty("fml.gameDir", gameDir.toString());
		DecimatedServerStart.placeScriptEngine(gameDir);
	}

	/**
	 * Opens a new connection on every call from the three system properties; the caller owns it
	 * and must close it.
	 */
	static Connection connect() throws Exception {
		return DriverManager.getConnection(System.getProperty("decimated.db.url"), System.getProperty("decimated.db.user"),
				System.getProperty("decimated.db.password"));
	}

	/**
	 * Reads the first column of the first row only. A SQL NULL such as max() over an empty table
	 * reads as 0 through getLong, and a query returning no rows throws because next() is not
	 * checked.
	 */
	static long count(String sql) throws Exception {
		try (Connection c = connect(); ResultSet rs = c.createStatement().executeQuery(sql)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	/** Ticks until [done] (database callbacks land on ticks), at most 10 s. */
	static void tickUntil(BooleanSupplier done) throws Exception {
		// At most 200 rounds of one tick plus a 50 ms sleep, so about 10 s; it returns quietly
		// when time runs out, and callers assert afterwards to report the failure.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			start.tick();
			Thread.sleep(50);
		}
	}

	/**
	 * Null when nobody of that name is online; test 3 checks this right after a quit.
	 */
	static ServerPlayer player(String name) { return start.server.getPlayerList().getPlayerByName(name); }

	/**
	 * Gives an empty string for an empty list, so assertions compare text instead of failing on an
	 * index.
	 */
	static String last(List<Component> messages) { return messages.isEmpty() ? "" : messages.get(messages.size() - 1).getString(); }

	/** Runs a console line and ticks until the one it speaks to (player or console) was told something new. */
	static String run(String name, String line) throws Exception {
		// The list is captured before the line runs, and the lambda below reads the same list, so
		// growth is seen as it happens.
		List<Component> told = name == null ? start.server.consoleMessages() : player(name).receivedMessages();
		int before = told.size();
		// A player's line is routed through the console as "as <name> <line>", so it runs with
		// that player's rights.
		start.line(name == null ? line : "as " + name + " " + line);
		tickUntil(() -> told.size() > before);
		// Returns the first new message, not the latest. For example, with 3 messages before, the
		// answer is the one at index 3, and the text is empty if nothing arrived within the tick
		// limit.
		return told.size() > before ? told.get(before).getString() : "";
	}

	static int sticks(ServerPlayer player) {
		// Adds stack counts over the main inventory list only, so two sticks split across slots
		// still count as 2.
		return player.getInventory().items.stream().filter(s -> s.is(Items.STICK)).mapToInt(s -> s.getCount()).sum();
	}

	@Test
	@Order(1)
	void startWritesConfigMigratesAndStartsEveryModule() throws Exception {
		PrintStream err = System.err;
		var log = new ByteArrayOutputStream();
		// Stderr is captured during construction so the log text can be checked, and the finally
		// block restores it even when construction throws.
		System.setErr(new PrintStream(log, true));
		try {
			start = new DecimatedServerStart();
		} finally {
			System.setErr(err);
		}
		// Reads back the file the start wrote, to check that defaults the test never supplied were
		// filled in.
		JsonObject config = JsonParser.parseString(Files.readString(ServerConfig.Companion.file())).getAsJsonObject();
		assertEquals("decimated/scripts", config.getAsJsonObject("scripts").get("folder").getAsString());
		assertEquals(10, config.getAsJsonObject("clearLag").get("intervalMinutes").getAsInt());
		assertEquals(8, config.getAsJsonObject("database").get("poolSize").getAsInt());
		assertTrue(log.toString().contains("Database ready"), log.toString());
		assertTrue(log.toString().contains("Decimated loaded in"), log.toString());
		assertFalse(log.toString().contains("Failed to load"), log.toString());
		assertEquals(7, count("SELECT max(version) FROM schema_version"));
		assertEquals(16, count("SELECT count(*) FROM information_schema.tables WHERE table_schema = 'public'"));
		// Opening a socket proves the web server is listening; the constructor throws if nothing
		// accepts.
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
	void joinRecordsThePlayerGivesTheKitOnceKeepsTheirDataOverARelogAndSendsTheRegion() throws Exception {
		start.line("join Alex");
		// The kit arrives only after the join's database callback lands on a tick, hence the wait.
		tickUntil(() -> sticks(player("Alex")) > 0);
		assertEquals(2, sticks(player("Alex")));
		assertEquals(1, count("SELECT count(*) FROM players WHERE name = 'Alex'"));
		assertTrue(player("Alex").connection.sentPackets().stream().anyMatch(p -> p instanceof RegionNetwork.RegionInfo));
		BlockPos spawn = start.server.overworld().getSharedSpawnPos();
		assertEquals(spawn, player("Alex").blockPosition());
		start.line("move Alex 5 64 7");
		start.line("quit Alex");
		assertNull(player("Alex"));
		start.line("join Alex");
		// Fixed ticks around a half-second sleep give the rejoin's database load time to arrive;
		// the test then checks that the kit was not given again and that the saved position came
		// back.
		for (int i = 0; i < 20; i++) start.tick();
		Thread.sleep(500);
		for (int i = 0; i < 20; i++) start.tick();
		// Comparing both values as one list lets a single failure message show the stick count and
		// the position together.
		assertEquals(List.of(2, new BlockPos(5, 64, 7)), List.of(sticks(player("Alex")), player("Alex").blockPosition()));
		assertEquals(1, count("SELECT count(*) FROM players"));
		// Puts Alex back at the centre of the spawn block, and Bob joins, for the command tests
		// that follow.
		start.line("move Alex " + (spawn.getX() + 0.5) + " " + spawn.getY() + " " + (spawn.getZ() + 0.5));
		start.line("join Bob");
	}

	@Test
	@Order(4)
	void decimatedCommandsForConsoleAndOpsOnly() throws Exception {
		assertTrue(run(null, "decimated status").contains("Database: §aconnected"));
		// Bob is not an operator, so the command is hidden from him, while the console and, after
		// "op", Alex may use it.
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
		// Closing the pool checks the offline answer, and the reconnect from freshly loaded
		// settings is needed because every later test reads and writes the database.
		Db.INSTANCE.close();
		assertEquals("§cThe database is offline. Try again in a moment.", run("Alex", "sethome"));
		assertTrue(Db.INSTANCE.connect(ServerConfig.Companion.load().getDatabase()));
	}

	// What players and the world do, one test per job of the start's lines

	static long sql(String query) {
		try {
			return count(query);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static <T extends Entity> List<T> all(Class<T> type) {
		List<T> found = new ArrayList<>();
		// Looks only at the overworld and skips entities already marked removed; the order is
		// whatever the level's iteration gives.
		for (Entity e : start.server.overworld().getAllEntities()) if (type.isInstance(e) && !e.isRemoved()) found.add(type.cast(e));
		return found;
	}

	@Test
	@Order(20)
	void deathCombatAndRespawn() throws Exception {
		start.line("give Bob decimated:bandage 3");
		player("Bob").setExperienceLevels(5);
		// 30 damage kills Bob with Alex as killer; the wait ends when Alex's reward reaches 100
		// coins, after which the kill and the grave rows are checked.
		start.line("hurt Bob 30 Alex");
		tickUntil(() -> sql("SELECT coins_earned FROM players WHERE name = 'Alex'") == 100);
		assertEquals(1, count("SELECT count(*) FROM kills WHERE killer_name = 'Alex' AND victim_name = 'Bob'"));
		assertEquals(1, count("SELECT count(*) FROM graves WHERE owner_name = 'Bob'"));
		run("Alex", "top pvp");
		assertEquals("§e1. §fAlex §7- §a1", last(player("Alex").receivedMessages()));
		ServerPlayer dead = player("Bob");
		start.line("respawn Bob");
		// Respawning replaces the player object, so the new one is looked up by name, and the 5
		// levels must be kept across death.
		tickUntil(() -> player("Bob").experienceLevel == 5);
		assertTrue(player("Bob") != dead && player("Bob").getHealth() == 20 && player("Bob").experienceLevel == 5);
		start.line("spawnmob minecraft:zombie 3 64 3");
		// "#<id>" addresses an entity by its numeric id rather than a player name.
		start.line("hurt #" + all(Zombie.class).get(0).getId() + " 100 Alex");
		tickUntil(() -> sql("SELECT count(*) FROM kills WHERE victim_type = 'ZOMBIE'") == 1);
		run(null, "top zombies");
		assertEquals("§e1. §fAlex §7- §a1", last(start.server.consoleMessages()));
		run("Alex", "clan create Wolves WLF");
		run("Alex", "clan invite Bob");
		run("Bob", "clan accept");
		// Once both are in the same clan, Alex's hit on Bob must leave his health at 20.
		start.line("hurt Bob 4 Alex");
		assertEquals(20, player("Bob").getHealth());
		assertEquals("§7God mode §aon.", run("Alex", "dadmin god Alex"));
		start.line("hurt Alex 100 fall");
		assertEquals(20, player("Alex").getHealth());
		// Running the god command a second time turns it back off, so later damage tests see
		// normal health.
		run("Alex", "dadmin god Alex");
	}

	@Test
	@Order(21)
	void safeZones() throws Exception {
		start.line("join Cara");
		start.line("move Alex 500 64 500");
		// Creates a safe zone of radius 20 around Alex at 500, 64, 500; the second argument
		// supplies the last message as the failure text.
		assertTrue(run("Alex", "place create haven 20 safe Haven").startsWith("§aCreated safe zone Haven"), last(player("Alex").receivedMessages()));
		start.line("move Cara 505 64 500");
		start.line("move Bob 506 64 500");
		start.line("hurt Cara 4 fall");
		start.line("hurt Cara 4 Bob");
		start.line("hurt Bob 4 Cara");
		// Fall damage, player-on-player hits, block breaking and placing, and the zombie spawn at
		// 508 are all inside the radius and must have no effect.
		assertEquals(20, player("Cara").getHealth());
		assertEquals(20, player("Bob").getHealth());
		start.line("setblock 503 64 503 minecraft:stone");
		start.line("break Cara 503 64 503");
		start.line("placeblock Cara 504 64 504 minecraft:dirt");
		assertTrue(start.server.overworld().getBlockState(new BlockPos(503, 64, 503)).is(Blocks.STONE));
		assertTrue(start.server.overworld().getBlockState(new BlockPos(504, 64, 504)).isAir());
		int zombies = all(Zombie.class).size();
		start.line("spawnmob minecraft:zombie 508 64 500");
		assertEquals(zombies, all(Zombie.class).size());
		for (int i = 0; i < 10; i++) start.tick();
		// At 530 Cara is 30 blocks from the centre, outside the radius of 20, so she should gain
		// leave protection, which still blocks the fall damage checked next.
		start.line("move Cara 530 64 500");
		tickUntil(() -> SafeZones.INSTANCE.hasLeaveProtection(player("Cara")));
		start.line("hurt Cara 4 fall");
		assertEquals(20, player("Cara").getHealth());
	}

	@Test
	@Order(22)
	void fallsBreakLegsAndNightsBringHordes() throws Exception {
		start.line("join Dan");
		start.line("hurt Dan 4 fall");
		// A 4-point fall leaves the leg whole while a 6-point fall breaks it, which bounds the
		// threshold between the two.
		assertFalse(Conditions.INSTANCE.hasBrokenLeg(player("Dan").getStringUUID()));
		start.line("hurt Dan 6 fall");
		assertTrue(Conditions.INSTANCE.hasBrokenLeg(player("Dan").getStringUUID()));
		for (int i = 0; i < 100; i++) start.tick(); // the hordes look every 5 s: they see the day before the night
		start.line("time night");
		// Waits for a zombie to target Dan, then, after the day returns, for his nights_survived
		// to reach 1.
		tickUntil(() -> all(Zombie.class).stream().anyMatch(z -> z.getTarget() == player("Dan")));
		assertTrue(all(Zombie.class).stream().anyMatch(z -> z.getTarget() == player("Dan")));
		start.line("time day");
		tickUntil(() -> sql("SELECT nights_survived FROM players WHERE name = 'Dan'") == 1);
		assertEquals(1, count("SELECT nights_survived FROM players WHERE name = 'Dan'"));
	}

	@Test
	@Order(23)
	void chatFilterAndBedrock() throws Exception {
		int heard = player("Alex").receivedMessages().size();
		start.line("chat Dan hello all");
		assertEquals("<Dan> hello all", last(player("Alex").receivedMessages()));
		start.line("chat Dan what a BadWord");
		assertEquals("§cWatch your language.", last(player("Dan").receivedMessages()));
		// The filtered line warns Dan but never reaches Alex, so Alex gains only the one greeting.
		assertEquals(heard + 1, player("Alex").receivedMessages().size());
		start.line("setblock 1 64 1 minecraft:bedrock");
		start.line("break Dan 1 64 1");
		// Dan cannot break bedrock, but Alex, an operator since test 4, can.
		assertTrue(start.server.overworld().getBlockState(new BlockPos(1, 64, 1)).is(Blocks.BEDROCK));
		start.line("break Alex 1 64 1");
		assertTrue(start.server.overworld().getBlockState(new BlockPos(1, 64, 1)).isAir());
	}

	@Test
	@Order(24)
	void spawnRules() {
		int zombies = all(Zombie.class).size();
		start.line("spawnmob minecraft:skeleton -40 64 -40");
		start.line("spawnmob minecraft:villager -41 64 -40");
		start.line("spawnmob minecraft:zombie -42 64 -40 baby");
		assertTrue(all(Skeleton.class).isEmpty() && all(Villager.class).isEmpty());
		// Skeletons and villagers are blocked and only the zombie appears, giving exactly one
		// more.
		assertEquals(zombies + 1, all(Zombie.class).size());
		// Indexes past the zombies counted before, so it depends on the new zombie coming last in
		// the overworld's iteration.
		Zombie grown = all(Zombie.class).get(zombies);
		assertFalse(grown.isBaby());
		// The spawned zombie is grown despite the baby argument and carries at least one piece of
		// equipment.
		assertTrue(Stream.of(EquipmentSlot.values()).anyMatch(slot -> !grown.getItemBySlot(slot).isEmpty()));
	}

	@Test
	@Order(25)
	void clearLagAndLootCrates() throws Exception {
		// An opening cleanup clears leftovers from earlier tests, so the count below sees only
		// what this test adds.
		run(null, "clearlag run");
		start.line("give Dan minecraft:stick 3");
		player("Dan").getInventory().selected = 0;
		start.line("drop Dan");
		start.line("setblock 2000 63 2000 minecraft:stone");
		start.line("spawnmob minecraft:arrow 2000 63 2000");
		// 42 zombies in one spot make the count report 2 extra, and after the run exactly 40
		// remain there.
		for (int i = 0; i < 42; i++) start.line("spawnmob minecraft:zombie 3000 64 3000");
		start.tick();
		assertEquals("§7Would remove 1 item(s), 1 arrow(s), 2 extra zombie(s) right now.", run(null, "clearlag count"));
		run(null, "clearlag run");
		assertEquals(40, all(Zombie.class).stream().filter(z -> z.getX() > 2999).count());
		assertTrue(all(ItemEntity.class).isEmpty() && all(Arrow.class).isEmpty());
		start.line("move Alex 2000 62 1997");
		assertEquals("§aPlaced a military loot crate.", run("Alex", "lootchest place military"));
		assertFalse(all(Display.ItemDisplay.class).isEmpty());
		// The cleanup must find the one registered crate just placed and no unregistered ones.
		assertTrue(run("Alex", "lootchest cleanup 30").startsWith("§eRemoved 0 unregistered crate(s), refreshed 1 crate(s)"));
	}

	@Test
	@Order(26)
	void aMistypedWorldLineIsAnsweredAndTheNextOneRead() {
		PrintStream out = System.out;
		var printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// Stdout is captured to check that a bad line is answered and reading carries on with
			// the next one; the empty id after "#" fails to parse like "dusk".
			for (String line : List.of("time dusk", "hurt Dan 40 #", "time 6000")) start.line(line);
		} finally {
			System.setOut(out);
		}
		// The final empty string stands for the line separator printed after the last message.
		assertEquals(String.join(System.lineSeparator(), "Can't do 'time dusk': For input string: \"dusk\"",
				"Can't do 'hurt Dan 40 #': For input string: \"\"", "Set the time to 6000", ""), printed.toString());
	}

	@Test
	@Order(99)
	void stopClosesWebGameScriptsAndDatabase() {
		start.line("stop");
		assertFalse(start.running);
		// After stop the web port must refuse connections, so the socket constructor is expected
		// to throw.
		assertThrows(java.io.IOException.class, () -> new Socket("localhost", port).close());
		assertFalse(Events.INSTANCE.getRunning());
		assertNull(ServerScripts.INSTANCE.getRuntime());
		assertFalse(Db.INSTANCE.getReady());
	}
}
