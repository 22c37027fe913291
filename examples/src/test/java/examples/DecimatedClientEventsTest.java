/*
 * Starts a local site serving a twelve-entry update log and one client start in this JVM, waits
 * for the main menu and joins a player. Every test then drives that same client by console-style
 * lines and ticks and reads back what it draws. State left by one test carries into the next: the
 * weather, the settings, the pose and the open screen. The Order annotations therefore fix the run
 * order. Ticks sleep between them so background work can land in real time.
 */
package examples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.decimated.client.Startup;
import dev.decimated.client.gear.GogglesView;
import dev.decimated.client.screen.MainMenu;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.minecraft.world.entity.Pose;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import site.Site;

/** What Decimated's client start posts on each frame and tick, and the mouse's wheel and drag: one test per job, in order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DecimatedClientEventsTest {
	/**
	 * Shared by all tests; set once in siteAndClient.
	 */
	static Site site;
	static DecimatedClientStart start;

	@BeforeAll
	static void siteAndClient() throws Exception {
		Path gameDir = Path.of("target/decimated-client-events").toAbsolutePath(), folder = Path.of("target/decimated-events-site").toAbsolutePath();
		// Walks each leftover directory from an earlier run and deletes in reverse order, so files
		// go before the directories that hold them.
		for (Path dir : List.of(gameDir, folder)) if (Files.exists(dir)) try (Stream<Path> files = Files.walk(dir)) {
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		Files.createDirectories(folder);
		// an update log taller than the screen
		Files.writeString(folder.resolve("updates.json"), IntStream.rangeClosed(1, 12).mapToObj(i -> "{\"hash\": \"h" + i + "\", \"short\": \"h" + i
				+ "\", \"time\": \"2026-11-" + (10 + i) + "T12:00:00+01:00\", \"title\": \"Update " + i + "\", \"points\": [\"One\", \"Two\"]}")
				.collect(Collectors.joining(", ", "{\"updates\": [", "]}")));
		// The real port is read back with site.port(), so the 0 given here is never used as an
		// address.
		site = new Site(folder, 0);
		// Set before the client start is made, so the client finds the site when it starts.
		System.setProperty("decimated.site", "http://localhost:" + site.port());
		start = new DecimatedClientStart(gameDir);
		// Waits at most 100 ticks, about 5 s, for startup to finish on the main menu before a
		// player joins.
		tickUntil(() -> Startup.INSTANCE.getDone() && start.mc.screen instanceof MainMenu);
		start.line("join Alex");
	}

	@AfterAll
	static void stopSite() {
		site.stop();
	}

	static void tickUntil(BooleanSupplier done) throws Exception {
		// Gives up silently after 100 ticks of 50 ms, about 5 s; the assertions that follow report
		// a condition that never came true.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) ticks(1);
	}

	/** [n] ticks as the start runs them, 20 a second. */
	static void ticks(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			start.tick();
			// 50 ms per tick keeps the wall clock at 20 ticks a second for work that runs off the
			// tick thread.
			Thread.sleep(50);
		}
	}

	static boolean drawn(String text) {
		// Only text draw lines count, and the whole line is searched, coordinates included.
		return start.frame(null).stream().anyMatch(line -> line.startsWith("text '") && line.contains(text));
	}

	/** The [frame] line the start prints for the next frame. */
	static String frame() {
		PrintStream out = System.out;
		var printed = new ByteArrayOutputStream();
		// Swaps in a capturing stream because frame("[frame]") prints its line instead of
		// returning it; the finally restores System.out even if frame throws.
		System.setOut(new PrintStream(printed, true));
		try {
			start.frame("[frame]");
		} finally {
			System.setOut(out);
		}
		// Returns an empty string when nothing was printed.
		return printed.toString().lines().findFirst().orElse("");
	}

	/** The first number of the first text drawn that [pattern] matches. */
	static int number(String pattern) {
		Pattern p = Pattern.compile(pattern);
		for (String line : start.frame(null)) {
			Matcher m = p.matcher(line);
			// The pattern needs one capture group. For example, "text 'Update 1' at \\d+,(\\d+)"
			// yields the entry's y coordinate.
			if (m.find()) return Integer.parseInt(m.group(1));
		}
		throw new AssertionError("nothing drawn matches " + pattern);
	}

	@Test
	@Order(1)
	void dayNightRainThunderAndSwampEachGiveTheirOwnFog() throws Exception {
		List<float[]> fogs = new ArrayList<>();
		// Each entry is one or more lines joined by |. Settings persist into later entries:
		// "weather thunder" still runs at time 6000.
		for (String lines : List.of("time 6000", "time 18000", "time 6000|weather rain", "weather thunder", "weather clear|biome minecraft:swamp")) {
			for (String line : lines.split("\\|")) start.line(line);
			// 40 ticks, about 2 s, lets the fog settle before it is sampled.
			ticks(40);
			fogs.add(start.fog);
		}
		// Five distinct string forms in the set means no two of the five conditions gave the same
		// fog.
		assertEquals(5, fogs.stream().map(Arrays::toString).collect(Collectors.toSet()).size(), fogs.stream().map(Arrays::toString).toList().toString());
		// The night sample (second) must be lower than the day sample (first) in both elements 1
		// and 2.
		assertTrue(fogs.get(1)[1] < fogs.get(0)[1] && fogs.get(1)[2] < fogs.get(0)[2], "the night's fog is closer and darker");
	}

	@Test
	@Order(2)
	void gogglesFlippedDownGiveTheirViewAndTheThermalScanUpNone() throws Exception {
		start.render("villager Bob");
		// Keeps the villager last rendered so GogglesView.hot can be asked about it after the
		// goggles change.
		var villager = start.mc.entityRenderDispatcher.lastRendered;
		start.line("goggles decimated:night_vision_goggles down");
		ticks(1);
		assertEquals("decimated:shaders/post/night_vision.json", start.mc.gameRenderer.currentEffect().getName());
		start.line("goggles decimated:thermal_goggles down");
		// Two ticks pass before the frame is read, so the switch from night vision to thermal has
		// taken effect.
		ticks(2);
		assertTrue(frame().contains(", effect decimated:shaders/post/thermal.json"));
		assertTrue(GogglesView.hot(villager));
		start.line("goggles decimated:thermal_goggles up");
		ticks(2);
		// With the thermal goggles flipped up, no post effect remains and the villager is no
		// longer hot.
		assertNull(start.mc.gameRenderer.currentEffect());
		assertFalse(GogglesView.hot(villager));
	}

	@Test
	@Order(3)
	void bodyInFirstPersonOnInTheSettingsDrawsTheOwnBodyAndHidesTheHands() throws Exception {
		assertFalse(frame().contains("hands hidden"));
		// Walks the settings by button labels, turns the option on, then presses escape three
		// times to close the screens again.
		for (String line : List.of("key escape", "button Settings", "button EXPERIMENTAL", "button Body in first person", "key escape", "key escape")) start.line(line);
		assertTrue(frame().contains(", drawn after entities Alex, hands hidden [main_hand, off_hand]"), frame());
	}

	@Test
	@Order(4)
	void proneIsKeptByTicksAndAJumpWhileProneIsDropped() throws Exception {
		start.line("key prone");
		ticks(5);
		// After 5 ticks the prone key shows as the SWIMMING pose.
		assertEquals(Pose.SWIMMING, start.mc.player.getPose());
		start.line("key space 0.5");
		ticks(3);
		// A jump while prone is dropped, and no forced pose is left behind.
		assertFalse(start.mc.player.input.jumping);
		assertNull(start.mc.player.getForcedPose());
		// After 10 more ticks, a second jump goes through.
		ticks(10);
		start.line("key space 0.5");
		ticks(2);
		assertTrue(start.mc.player.input.jumping);
	}

	@Test
	@Order(5)
	void respawnResetsThePickupFeedAndClearsProne() throws Exception {
		start.line("hold decimated:bandage 3");
		// Waits, at most about 5 s, until the pickup feed shows +3.
		tickUntil(() -> drawn("+3"));
		start.line("key prone");
		ticks(2);
		start.line("respawn");
		start.line("hold decimated:bandage 3");
		ticks(10);
		// After the respawn the same pickup does not show +3 within 10 ticks, so the feed was
		// reset, and the pose is back to standing.
		assertFalse(drawn("+3"));
		assertEquals(Pose.STANDING, start.mc.player.getPose());
	}

	@Test
	@Order(6)
	void wheelAndDragZoomAndPanTheMapChangeTheZoomAndScrollTheUpdateLog() throws Exception {
		start.line("key map");
		ticks(1);
		// Each step is a wheel direction and the zoom expected afterwards: from 1x, two notches up
		// reach 2x and 4x, and three down reach 2x, 1x and 1:2.
		for (String step : List.of("1 2x", "1 4x", "-1 2x", "-1 1x", "-1 1:2")) {
			start.line("scroll " + step.split(" ")[0]);
			assertTrue(drawn("zoom §f" + step.split(" ")[1]), step);
		}
		// A zero-length drag only reads the starting x shown for the cursor.
		start.line("drag 250 150 250 150");
		int x = number("§f(-?\\d+), -?\\d+  §8\\|");
		start.line("drag 200 150 250 150");
		// At the 1:2 zoom the loop left, the 50-pixel drag changes the shown x by 100.
		assertEquals(x - 100, number("§f(-?\\d+), -?\\d+  §8\\|"));
		for (String line : List.of("key m", "key zoom 3")) start.line(line);
		// Opening the zoom waits, at most about 5 s, until the fov falls below 20.
		tickUntil(() -> start.fov < 20);
		// Twelve notches each way are meant to reach the end of the zoom range, which the asserts
		// take as 70/16, about 4.4, and 70/1.5, about 46.7, within 0.5.
		for (int i = 0; i < 12; i++) start.line("scroll 1");
		ticks(10);
		assertEquals(70 / 16.0, start.fov, 0.5);
		for (int i = 0; i < 12; i++) start.line("scroll -1");
		ticks(10);
		assertEquals(70 / 1.5, start.fov, 0.5);
		for (String line : List.of("leave", "button Update log")) start.line(line);
		tickUntil(() -> drawn("'Update 1'"));
		int y = number("text 'Update 1' at \\d+,(\\d+)");
		// Two notches down move "Update 1" up by 48 pixels, 24 per notch.
		start.line("scroll -2");
		assertEquals(y - 48, number("text 'Update 1' at \\d+,(\\d+)"));
	}
}
