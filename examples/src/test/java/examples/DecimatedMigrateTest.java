/*
 * Runs the migrate console command end to end, from a MongoDB server filled from the test
 * resources' mongo directory into an emptied PostgreSQL schema. The server runs as a child JVM,
 * and its console is written and read line by line through Console. Tests run in order and share
 * the static game directory, MongoDB server, URI and Console, and each one relies on what the
 * earlier ones left behind. The first test copies, the second copies again, the third restarts on
 * the copied data, the fourth adds a broken homes document, and the fifth rewrites the config.
 * Every outcome is checked through the console's answer lines and SQL over the target tables.
 */
package examples;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import mongod.Mongod;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * {@code /decimated migrate} from the stand-in MongoDB (the old database in test resources' {@code mongo}) on a free port,
 * one test per job, in order. Each server start runs in its own JVM as README's command runs it (a restart is a new one).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DecimatedMigrateTest {
	/**
	 * The last console line of a successful migrate, with one count per collection for the
	 * resource data. The fourth test builds its expected line from this one by text replacement,
	 * so a change to a count or separator here changes both checks.
	 */
	static final String COPIED = "[Server] §aCopied §f2 §7players§7, §f1 §7clans§7, §f2 §7kills§7, §f2 §7homes§7, §f1 §7graves§7, "
			+ "§f2 §7loot chests§7, §f1 §7loot storage§7, §f2 §7quest progress§7, §f2 §7safe zones§7, §f2 §7traps§a. §7Restart the server to load it.";
	static Path gameDir;
	static MongoServer mongo;
	static String mongoUri;
	/**
	 * Set by the BeforeAll method and by each test that restarts the server; server stays null
	 * until the first test runs, which is why stop checks it.
	 */
	static Console server;

	@BeforeAll
	static void emptyDatabaseAndServeTheOldOne() throws Exception {
		// Dropping and recreating the public schema empties every table, so the counts checked
		// later come only from what migrate copies.
		try (Connection c = DecimatedServerStartTest.connect()) {
			c.createStatement().execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
		}
		gameDir = Path.of("target/decimated-migrate").toAbsolutePath();
		// Sorting paths in reverse order deletes children before their directories, because a
		// directory can only be deleted once it is empty; delete results are ignored.
		if (Files.exists(gameDir)) try (Stream<Path> files = Files.walk(gameDir)) {
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		int port = freePort();
		// The database name passed here is the same one put in the URI path on the next line,
		// which is what the server is given to read from.
		mongo = Mongod.start(Path.of(DecimatedMigrateTest.class.getResource("/mongo").toURI()), "Decimated", port);
		mongoUri = "mongodb://localhost:" + port + "/Decimated";
		// The PostgreSQL URL comes from a system property, and the MongoDB URI goes into
		// server.json so that every child server started by a test reads it.
		config(System.getProperty("decimated.db.url"), mongoUri);
	}

	@AfterAll
	static void stop() throws Exception {
		// Either field may still be null if setup or the first test failed before it was set.
		if (server != null) server.close();
		if (mongo != null) mongo.shutdownNow();
	}

	static int freePort() throws Exception {
		// Binding port 0 lets the system pick an unused port; the socket is closed before the
		// number is returned, so the port is free when checked but is not reserved.
		try (var socket = new ServerSocket(0)) { return socket.getLocalPort(); }
	}

	static void config(String dbUrl, String mongoUri) throws Exception {
		Files.createDirectories(gameDir.resolve("config/decimated"));
		// Each call picks new free ports for both the game and the web server, so a restarted
		// server gets ports of its own.
		Files.writeString(gameDir.resolve("server.properties"), "server-port=" + freePort() + "\n");
		// The JSON is joined from strings without escaping, so the values must not contain quotes.
		// With a null mongoUri the mongodb section is left out, which the last test uses to get
		// the missing-URI answer.
		Files.writeString(gameDir.resolve("config/decimated/server.json"), "{\"database\": {\"url\": \"" + dbUrl + "\", \"user\": \""
				+ System.getProperty("decimated.db.user") + "\", \"password\": \"" + System.getProperty("decimated.db.password")
				+ "\"}, \"webServer\": {\"host\": \"localhost\", \"port\": " + freePort() + "}"
				+ (mongoUri == null ? "" : ", \"mongodb\": {\"uri\": \"" + mongoUri + "\"}") + "}");
	}

	/** The query's rows, one a line, columns joined by |. */
	static String rows(String sql) throws Exception {
		var text = new StringBuilder();
		try (Connection c = DecimatedServerStartTest.connect(); ResultSet rs = c.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				// getString gives each value as text and a SQL NULL as null, which append writes
				// as the word null. For example, a row (market, Market, safe_zone, t, box, NULL)
				// becomes market|Market|safe_zone|t|box|null.
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) text.append(i > 1 ? "|" : "").append(rs.getString(i));
				text.append('\n');
			}
		}
		return text.toString();
	}

	static String tables() throws Exception {
		var text = new StringBuilder();
		// Dumps every target table, sorted by its first two columns so that the row order is
		// stable between calls; the second test compares a dump from before a second migrate with
		// one from after it.
		for (String table : List.of("players", "clans", "clan_members", "kills", "homes", "graves", "loot_chests", "loot_storage",
				"quest_progress", "places", "traps")) text.append(table).append(":\n").append(rows("SELECT * FROM " + table + " ORDER BY 1, 2"));
		return text.toString();
	}

	/**
	 * Throws on an empty list; the lists returned by until always hold at least the matched line.
	 */
	static String last(List<String> lines) { return lines.get(lines.size() - 1); }

	/** A server start in its own JVM: its console lines written, its output (log included) read. */
	static final class Console implements AutoCloseable {
		/**
		 * The queue is filled by the reader thread and drained by until, so each output line is
		 * consumed exactly once, by whichever call reads it first.
		 */
		final Process process;
		final BlockingQueue<String> output = new LinkedBlockingQueue<>();

		Console() throws Exception {
			// The child runs the same java binary and classpath as the test JVM, with the game
			// directory as its argument. stderr is merged into stdout, so log lines and console
			// answers arrive in a single ordered stream.
			process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
					"-Ddecimated.site=http://localhost", DecimatedServerStart.class.getName(), gameDir.toString()).redirectErrorStream(true).start();
			// The daemon thread keeps draining the child's output so the pipe cannot fill up and
			// stall it, and it does not keep the test JVM alive.
			Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8)).lines().forEach(output::add));
			reader.setDaemon(true);
			reader.start();
		}

		/** The output up to the first line containing [text], at most 60 s on. */
		List<String> until(String text) throws Exception {
			// Lines read here are gone from the queue, so a line a later call waits for must come
			// after the one this call stopped at. The 60 second limit applies to each poll, not to
			// the whole wait.
			List<String> lines = new ArrayList<>();
			for (String line; (line = output.poll(60, TimeUnit.SECONDS)) != null; ) {
				lines.add(line);
				if (line.contains(text)) return lines;
			}
			// fail always throws; its generic return type lets it stand in the return statement,
			// and its message carries every line read so far.
			return fail("No line with " + text + " in:\n" + String.join("\n", lines));
		}

		void write(String line) throws Exception {
			// A newline ends the console line, and the flush hands it to the child at once instead
			// of leaving it in a buffer.
			process.getOutputStream().write((line + "\n").getBytes(UTF_8));
			process.getOutputStream().flush();
		}

		List<String> send(String line, String until) throws Exception {
			write(line);
			return until(until);
		}

		@Override
		public void close() throws Exception {
			// Only a live process is sent stop, and waiting for the Stopping line fails the test
			// if that line never comes. The process then gets 30 seconds to exit before it is
			// destroyed.
			if (process.isAlive()) send("stop", "Stopping the server");
			if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroy();
		}
	}

	@Test
	@Order(1)
	void migrateCopiesEveryCollection() throws Exception {
		server = new Console();
		server.until("Done!");
		// until matches lines that contain the text, so the first line carrying the success colour
		// prefix ends the wait; the copying notice must come before it in the same list.
		List<String> out = server.send("decimated migrate", "[Server] §a");
		assertTrue(out.contains("[Server] §7Copying the MongoDB data into PostgreSQL..."), String.join("\n", out));
		assertEquals(COPIED, last(out));
		assertEquals("Alex|250|4|6|80.5|3|7200|5|900|7\nBob|40|0|0|100|9|0|0|0|0\n", rows("SELECT name, balance, level, highest_level, thirst, deaths, "
				+ "playtime_seconds, nights_survived, coins_earned, bandages_used FROM players ORDER BY name"));
		assertEquals("Wolves|WLF|Alex\nWolves|WLF|Bob\n", rows("SELECT c.name, tag, m.name FROM clans c JOIN clan_members m ON m.clan_id = c.id ORDER BY m.name"));
		// One count per simple table; graves is measured by the length of its items JSON array
		// minus one.
		assertEquals("2|2|1|2|1|2|2\n", rows("SELECT (SELECT count(*) FROM kills), (SELECT count(*) FROM homes), (SELECT jsonb_array_length(items) - 1 FROM graves), "
				+ "(SELECT count(*) FROM loot_chests), (SELECT count(*) FROM loot_storage), (SELECT count(*) FROM quest_progress), (SELECT count(*) FROM traps)"));
		assertEquals("market|Market|safe_zone|t|box|null\nspawn|Spawn|safe_zone|t|circle|minecraft:music.menu\n",
				rows("SELECT id, title, kind, safe, shape, sound->>'name' FROM places ORDER BY id"));
	}

	@Test
	@Order(2)
	void migratingAgainChangesNothing() throws Exception {
		// An identical report and identical table dumps mean a second copy neither adds nor
		// changes rows.
		String before = tables();
		assertEquals(COPIED, last(server.send("decimated migrate", "[Server] §a")));
		assertEquals(before, tables());
	}

	@Test
	@Order(3)
	void restartLoadsTheCopiedData() throws Exception {
		// Closing sends stop and waits for it; the new Console is a fresh JVM that has to load its
		// state from PostgreSQL.
		server.close();
		server = new Console();
		String started = String.join("\n", server.until("Done!"));
		for (String loaded : List.of("Loaded 1 clan(s)", "Loaded 1 grave(s)", "Loaded 2 trap(s)", "Loaded 2 place(s), 2 of them safe zones: Spawn, Market"))
			assertTrue(started.contains(loaded), started);
		// The lines up to Done! have already been taken from the queue, so the loot chest line has
		// to arrive after Done! for this wait to find it.
		server.until("[LootChests] Loaded 2 loot chest(s)");
		server.send("join Alex", "Alex joined the game");
		server.send("op Alex", "Made Alex a server operator");
		assertTrue(server.send("as Alex stats", "Bandages").contains("[Alex] §7Kills: §f2  §7Deaths: §f3  §7Nights survived: §f5"));
		// write is used here because no answer is awaited; moving away first means the where
		// answer shows the home teleport, not the starting spot.
		server.write("move Alex 300 80 300");
		server.send("as Alex home", "[Alex] §aWelcome home.");
		assertEquals("Alex is at 10, 64, -21 in minecraft:overworld", last(server.send("where Alex", "Alex is at")));
		assertTrue(server.send("as Alex clan info", "Members").containsAll(List.of("[Alex] §6§lWolves §8[§bWLF§8]", "[Alex] §7Members (2/8): §aAlex§8, §7Bob")));
		assertTrue(last(server.send("as Alex place list", "spawn")).endsWith("sound: minecraft:music.menu every 120s"));
	}

	@Test
	@Order(4)
	void aBrokenDocumentFailsItsCollectionOnly() throws Exception {
		try (var client = MongoClients.create(mongoUri)) {
			// The inserted document has no x field. The expected report drops the homes count and
			// adds a failure note for homes alone, and the homes table keeps the two rows from the
			// first copy.
			client.getDatabase("Decimated").getCollection("homes").insertOne(new Document("uuid", "ebbfd0da-675c-306c-9e62-2c00a70453e9")
					.append("world", "minecraft:overworld").append("y", 64).append("z", 0));
		}
		assertEquals(COPIED.replace("§f2 §7homes§7, ", "").replace("§a. ", "§a. §cFailed: homes (java.lang.NullPointerException) "),
				last(server.send("decimated migrate", "[Server] §a")));
		assertEquals("2\n", rows("SELECT count(*) FROM homes"));
	}

	@Test
	@Order(5)
	void noUriAndNoPostgreSql() throws Exception {
		// The running server is expected to read the rewritten config on its next migrate. It is
		// then restarted with a PostgreSQL URL on a port just found free, and migrate refuses to
		// run.
		config(System.getProperty("decimated.db.url"), null);
		assertEquals("[Server] §cThe migration failed: No MongoDB URI: set \"mongodb\": { \"uri\": ... } in config/decimated/server.json.",
				last(server.send("decimated migrate", "[Server] §c")));
		server.close();
		config("jdbc:postgresql://localhost:" + freePort() + "/decimated", mongoUri);
		server = new Console();
		assertTrue(String.join("\n", server.until("Done!")).contains("Couldn't connect to the database"));
		assertEquals("[Server] §cPostgreSQL isn't connected.", last(server.send("decimated migrate", "[Server] §c")));
	}
}
