/*
 * Drives one client start through its jobs in a fixed order, and each test builds on the state the
 * last one left behind: the open screen, the joined world and the held item. Before any test runs,
 * the setup serves a site folder to the client, points the decimated.site property at it and
 * plants a pending jar. Tests send text commands with line, move time forward with tick, and check
 * drawn frame lines, tooltips, renders and fields of mc. The helpers tickUntil and drawn poll the
 * shared start.
 */
package examples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.decimated.client.Startup;
import dev.decimated.client.feature.Admin;
import dev.decimated.client.feature.MapScreen;
import dev.decimated.client.screen.MainMenu;
import dev.decimated.client.screen.SettingsScreen;
import dev.decimated.client.script.ClientScripts;
import dev.decimated.gear.Gear;
import dev.decimated.gear.GearContent;
import dev.decimated.gear.GearSlot;
import dev.decimated.prone.Prone;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import site.Site;

/** Decimated's client through its start, one test per job, in order, asking the stand-in site on this machine. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DecimatedClientStartTest {
	/**
	 * These are static so the ordered tests share one game directory, site and client, because
	 * JUnit builds a new test instance for each method.
	 */
	static Path gameDir;
	static Site site;
	static DecimatedClientStart start;

	@BeforeAll
	static void siteAndGameDir() throws Exception {
		DecimatedMixins.weave(true);
		gameDir = Path.of("target/decimated-client").toAbsolutePath();
		Path folder = Path.of("target/decimated-site").toAbsolutePath();
		// Wipes what an earlier run left behind. Reverse path order puts children before their
		// parent, so each directory is already empty when its own delete runs.
		for (Path dir : List.of(gameDir, folder)) if (Files.exists(dir)) try (Stream<Path> files = Files.walk(dir)) {
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		Files.createDirectories(folder);
		Files.copy(Path.of("site/updates.json"), folder.resolve("updates.json"));
		Files.writeString(folder.resolve("mods.json"), "{\"mods\": []}");
		// The first test expects startup to reject this signature for the mod list and log that
		// nothing was installed.
		Files.writeString(folder.resolve("mods.json.sig"), "bm90IGEgc2lnbmF0dXJl");
		// Port 0 lets the site take any free port, which is read back through site.port().
		site = new Site(folder, 0);
		// This is set before the first test constructs the client, so startup reads this site.
		System.setProperty("decimated.site", "http://localhost:" + site.port());
		Files.createDirectories(gameDir.resolve("config/decimatedclient/pending"));
		// The first test asserts that startup deletes this pending jar.
		Files.writeString(gameDir.resolve("config/decimatedclient/pending/decimatedclient.jar"), "old");
	}

	@AfterAll
	static void stopSite() {
		site.stop();
	}

	/** Ticks until [done] (background work lands on ticks), at most 5 s. */
	static void tickUntil(BooleanSupplier done) throws Exception {
		// Allows at most 100 rounds of one tick and a 50 ms sleep, so about 5 s plus tick time. It
		// returns quietly on timeout, so callers assert afterwards.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			start.tick();
			Thread.sleep(50);
		}
	}

	static boolean drawn(String text) {
		// Only lines starting with "text '" count as drawn text, and the match is a substring, so
		// "+3" is found inside a longer label.
		return start.frame(null).stream().anyMatch(line -> line.startsWith("text '") && line.contains(text));
	}

	@Test
	@Order(1)
	void startUpReadsTheSiteRemovesTheOldModAndShowsTheMainMenu() throws Exception {
		PrintStream err = System.err;
		var log = new ByteArrayOutputStream();
		// Captures System.err during construction and the startup ticks so the signature error can
		// be checked. The finally block restores it even if startup throws.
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
		// The captured log is the failure message, so a miss shows what was actually printed.
		assertTrue(log.toString().contains("The server's mod list has an invalid signature; nothing was installed"), log.toString());
		assertFalse(Files.exists(gameDir.resolve("config/decimatedclient/pending/decimatedclient.jar")));
		PrintStream out = System.out;
		var printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// With no world joined, the command prints its refusal to stdout. The test captures
			// stdout to compare the exact text, line separator included.
			start.line("time 100");
		} finally {
			System.setOut(out);
		}
		assertEquals("Can't do 'time 100': not in a world (join <name> first)" + System.lineSeparator(), printed.toString());
	}

	@Test
	@Order(2)
	void hudDrawsFromThePlayerAndTheSettingsScreenHidesTheMinimap() throws Exception {
		start.line("join Alex");
		// Twenty plain ticks let the joined world settle before the HUD inputs.
		for (int i = 0; i < 20; i++) start.tick();
		for (String line : List.of("hold decimated:bandage 3", "hurt 6", "move 100 64 -50 90", "time 11900")) start.line(line);
		// Waits for "+3" to be drawn, then checks each HUD text, passing the text as the message
		// so a failure names the one missing.
		tickUntil(() -> drawn("+3"));
		for (String text : List.of("70%", "Day 1 · ", "West", "100, -50", "THE HORDE IS COMING", "+3")) assertTrue(drawn(text), text);
		assertTrue(start.frame(null).stream().anyMatch(line -> line.startsWith("item 3 decimated:bandage")));
		// Escape opens the pause menu, then Settings, then the Minimap toggle, and two escapes
		// return to the game. The minimap coordinates must then be gone, and the choice must be
		// saved to settings.json.
		for (String line : List.of("key escape", "button Settings", "button Minimap", "key escape", "key escape")) start.line(line);
		assertFalse(drawn("100, -50"));
		assertTrue(Files.readString(gameDir.resolve("config/decimated/settings.json")).contains("\"minimap\": false"));
	}

	@Test
	@Order(3)
	void keysAdminForAdminsOnlyMapProneZoom() throws Exception {
		start.line("key admin");
		start.tick();
		// A non-admin pressing the admin key gets no overlay message, and admin mode stays off.
		assertNull(start.mc.gui.overlayMessage);
		assertFalse(Admin.INSTANCE.mode());
		// The forced SWIMMING pose and a last sent SetProne(true) are checked together. The next
		// prone key must clear the pose and send SetProne(false).
		assertEquals(Pose.SWIMMING, start.mc.player.getForcedPose());
		assertEquals(new Prone.SetProne(true), last(start.mc.connection.sentPayloads));
		start.line("key prone");
		start.tick();
		assertNull(start.mc.player.getForcedPose());
		assertEquals(new Prone.SetProne(false), last(start.mc.connection.sentPayloads));
		start.line("key map");
		start.tick();
		assertTrue(start.mc.screen instanceof MapScreen);
		start.line("key m");
		// The m key closes the map at once, with no tick needed.
		assertNull(start.mc.screen);
		start.line("key zoom 1");
		// With no further input, fov is expected to drop below 20 with smooth camera on, then come
		// back above 69 with it off.
		tickUntil(() -> start.fov < 20);
		assertTrue(start.mc.options.smoothCamera);
		tickUntil(() -> start.fov > 69);
		assertFalse(start.mc.options.smoothCamera);
	}

	@Test
	@Order(4)
	void tooltipsGetDecimatedsLinesAndAScriptTakesOutTheChatLinesItClaims() throws Exception {
		start.line("hold decimated:bandage 2");
		assertEquals(List.of("item.decimated.bandage", "§7Right-click: §aheals 4 hearts", "§aStops bleeding"),
				start.tooltip().stream().map(Component::getString).toList());
		start.line("hold minecraft:stick");
		assertEquals(1, start.tooltip().size());
		// On arm64 this aborts only the script half; the tooltip checks above have already run.
		Assumptions.assumeTrue(!DecimatedServerStartTest.ARM64, "Javet serves no arm64 native library: client scripts are off");
		// The script returns true for chat text starting with "[AD]", which the test expects to
		// hide that line.
		Files.writeString(gameDir.resolve("config/decimated/scripts/index.js"), "client.on(\"chat\", (text) => text.startsWith(\"[AD]\"));\n");
		tickUntil(() -> ClientScripts.INSTANCE.getRuntime() != null);
		// Counts the messages first, so only those added by the two chat lines are compared.
		int shown = start.mc.gui.chat.messages.size();
		start.line("chat [AD] cheap gold");
		start.line("chat Bob: hello");
		assertEquals(List.of("Bob: hello"), start.mc.gui.chat.messages.subList(shown, start.mc.gui.chat.messages.size()).stream().map(Component::getString).toList());
	}

	@Test
	@Order(5)
	void corpseVillagerSoldierAndGearedPlayerRenderThroughDecimatedsRenderersAndLayers() {
		List<String> corpse = start.render("corpse Bob decimated:plate_carrier decimated:multicam_rucksack");
		assertEquals(List.of("item 1 decimated:plate_carrier none", "item 1 decimated:multicam_rucksack none"), corpse.subList(1, 3));
		assertEquals(List.of("buffer entity_translucent[decimated:textures/entity/npc/medic.png]"), start.render("villager §aMedic Ann"));
		assertEquals(List.of("buffer entity_translucent[minecraft:textures/entity/villager/villager.png]"), start.render("villager"));
		assertTrue(start.render("soldier").get(0).startsWith("buffer entity_translucent[decimated:textures/entity/npc/survivor_"));
		List<String> player = start.render("player Cid decimated:plate_carrier decimated:woodland_assault_pack decimated:night_vision_goggles");
		assertEquals(List.of("item 1 decimated:plate_carrier none", "item 1 decimated:woodland_assault_pack none",
				"model decimated:gear/night_vision_goggles_mount#standalone", "model decimated:gear/night_vision_goggles_optic#standalone"),
				player.subList(2, 6));
		// A player with no gear renders just one line, so the gear lines seen for Cid come from
		// the worn items.
		assertEquals(1, start.render("player Dee").size());
	}

	@Test
	@Order(6)
	void packsAreSelectedInPackOrderMixinsOrder() {
		assertEquals(List.of("vanilla", "decimated/last_days", "mod/decimated"), List.copyOf(start.mc.resourcePackRepository.getSelectedIds()));
	}

	@Test
	@Order(7)
	void theGamesOptionScreensDrawInDecimatedsLook() {
		// Goes from the game through pause, Settings and MINECRAFT into the game's own Video
		// screen.
		for (String line : List.of("key escape", "button Settings", "button MINECRAFT", "button Video")) start.line(line);
		assertTrue(start.mc.screen instanceof VideoSettingsScreen);
		List<String> drawn = start.frame(null);
		// Each colour must end some drawn line; the colour string is the failure message.
		for (String color : List.of("50000000", "ffa4161a", "ffd8393f")) assertTrue(drawn.stream().anyMatch(l -> l.endsWith(" color " + color)), color);
		start.line("key escape");
		assertTrue(start.mc.screen instanceof SettingsScreen);
	}

	@Test
	@Order(8)
	void aTooltipHasTheItemsOwnLinesThenTheEvents() {
		for (String[] held : new String[][] {{"plate_carrier", "Wear in the plate slot"}, {"multicam_rucksack", "Wear in the backpack slot"},
				{"night_vision_goggles", "Wear in the head slot, N flips them down (on) and up"}}) {
			start.line("hold decimated:" + held[0]);
			assertEquals(held[1], start.tooltip().get(1).getString());
		}
		start.line("hold decimated:antibiotics");
		assertEquals(List.of("item.decimated.antibiotics", "§7Right-click: §acures infection"), start.tooltip().stream().map(Component::getString).toList());
	}

	@Test
	@Order(9)
	void theInventoryKeyOpensTheSurvivalInventoryWithTheStatsPanelAndGearSlotsOrInCreativeTheCreativeOne() throws Exception {
		// From the Settings screen, two escapes reach the game and e opens the inventory. The
		// goggles are put straight into the head gear slot of the menu before the tick.
		for (String line : List.of("key escape", "key escape", "key e")) start.line(line);
		start.mc.player.inventoryMenu.getSlot(GearSlot.FIRST_MENU_SLOT + Gear.HEAD).set(new ItemStack(GearContent.INSTANCE.getNIGHT_VISION_GOGGLES().get()));
		start.tick();
		assertTrue(start.mc.screen instanceof InventoryScreen);
		assertTrue(drawn("Infection"));
		// Centres a 176 by 166 panel. For a screen 400 wide, left is (400 - 176) / 2 = 112, plus
		// GearSlot.X.
		int left = (start.mc.screen.width - 176) / 2 + GearSlot.X, top = (start.mc.screen.height - 166) / 2;
		List<String> drawn = start.frame(null);
		for (String slot : List.of("sprite decimated:item/empty_slot_plate at " + left + "," + (top + GearSlot.Y[0]),
				"sprite decimated:item/empty_slot_backpack at " + left + "," + (top + GearSlot.Y[1]), "item 1 decimated:night_vision_goggles at " + left + "," + (top + GearSlot.Y[2])))
			assertTrue(drawn.stream().anyMatch(line -> line.startsWith(slot + " ") || line.equals(slot)), slot);
		for (String line : List.of("key escape", "gamemode creative", "key e")) start.line(line);
		start.tick();
		assertTrue(start.mc.screen instanceof CreativeModeInventoryScreen);
	}

	@Test
	@Order(10)
	void theCreativeInventorysInventoryTabShowsTheGearSlotsAtTheirCreativePlaces() throws Exception {
		start.line("button Inventory");
		var screen = start.mc.screen;
		// Centres the 195 by 136 creative panel and adds 127 and 33. The trailing space stops a
		// longer coordinate from matching.
		String plate = "empty_slot_plate at " + ((screen.width - 195) / 2 + 127) + "," + ((screen.height - 136) / 2 + 33) + " ";
		assertTrue(start.frame(null).stream().anyMatch(line -> line.startsWith("sprite ") && line.contains(plate)));
	}

	/**
	 * Throws on an empty list.
	 */
	static <T> T last(List<T> list) {
		return list.get(list.size() - 1);
	}
}
