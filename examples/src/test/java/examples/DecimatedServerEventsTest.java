/*
 * Checks what the running server does by itself as the players move and act: gear effects and gear
 * sync packets, zombie targeting around safe zones, blocked conversions, chair seats, clan tags,
 * beds, reload, creative and sprint effects, thirst, biome notices and graves. The server runs in
 * this JVM through DecimatedServerStart, stored in DecimatedServerStartTest.start, so the shared
 * helpers there and in DecimatedServerHandsTest drive it. Messages pushed over the web socket link
 * go into linked and are waited for by ticking. Tests run in order and build on the players,
 * places, clan and world state that earlier tests left.
 */
package examples;

import static examples.DecimatedServerHandsTest.have;
import static examples.DecimatedServerHandsTest.hold;
import static examples.DecimatedServerHandsTest.line;
import static examples.DecimatedServerHandsTest.toHand;
import static examples.DecimatedServerStartTest.all;
import static examples.DecimatedServerStartTest.last;
import static examples.DecimatedServerStartTest.player;
import static examples.DecimatedServerStartTest.run;
import static examples.DecimatedServerStartTest.sql;
import static examples.DecimatedServerStartTest.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.decimated.gear.GearContent;
import dev.decimated.gear.GearNetwork;
import dev.decimated.server.ServerConfig;
import dev.decimated.server.db.Db;
import dev.decimated.server.game.Conditions;
import dev.decimated.server.game.SafeZones;
import dev.decimated.soldier.SoldierEntity;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** What the game posts by itself while Decimated's server runs, through the start, one test per job, in order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DecimatedServerEventsTest {
	/** What Alex's linked client was sent over the web link. */
	static final List<String> linked = new CopyOnWriteArrayList<>();
	/** Held so that the link's client isn't collected (and shut) while the test runs. */
	static final HttpClient client = HttpClient.newHttpClient();

	@BeforeAll
	static void start() throws Exception {
		DecimatedServerStartTest.emptyDatabaseAndGameDir();
		Files.writeString(DecimatedServerStartTest.gameDir.resolve("server.properties"), "online-mode=false\n");
		// Db is connected with the loaded config and closed again around a plain JDBC insert, so
		// the server starts with the Zed grave row already stored.
		Db.INSTANCE.connect(ServerConfig.Companion.load().getDatabase());
		try (var c = DecimatedServerStartTest.connect()) {
			// The grave sits at 4000, 64, 4000, far from every player, and is dated a minute back;
			// the last test expects it to go once a player loads its chunk.
			c.createStatement().execute("INSERT INTO graves VALUES ('world:4000,64,4000', 'world', 4000, 64, 4000, '" + UUID.randomUUID()
					+ "', 'Zed', '[]', now() - interval '1 minute')");
		}
		Db.INSTANCE.close();
		DecimatedServerStartTest.start = new DecimatedServerStart();
		line("join Alex");
		line("join Bob");
		// Ticks until both player rows exist, so later steps can rely on them.
		tickUntil(() -> sql("SELECT count(*) FROM players") == 2);
		line("op Alex");
		line("move Alex 0 64 0");
		line("move Bob 3 64 0");
		link("Alex");
	}

	@AfterAll
	static void stop() { line("stop"); }

	/** Links a client to the player's account over the web link, as the mod's client does (with online-mode=false the server trusts a name on it). */
	static void link(String name) throws Exception {
		// Clearing first means the waits below only see messages from this link.
		linked.clear();
		client.newWebSocketBuilder().buildAsync(URI.create("ws://localhost:" + DecimatedServerStartTest.port + "/ws"), new WebSocket.Listener() {
			@Override public CompletionStage<?> onText(WebSocket socket, CharSequence text, boolean whole) {
				linked.add(text.toString());
				// Each text frame is stored as it comes, including partial ones, and one more
				// message is requested; without that request the listener would receive nothing
				// further.
				socket.request(1);
				return null;
			}
		}).get().sendText("{\"event\": \"auth\", \"id\": 1, \"data\": {\"name\": \"" + name + "\"}}", true);
		tickUntil(() -> linked.stream().anyMatch(m -> m.contains("\"roster\"")));
	}

	static boolean noticed(String text) throws Exception {
		// Ticks until a linked message contains the text or tickUntil gives up, then answers
		// whether one does.
		tickUntil(() -> linked.stream().anyMatch(m -> m.contains(text)));
		return linked.stream().anyMatch(m -> m.contains(text));
	}

	static void ticks(int count) {
		// Advances the server by exactly count ticks, without checking any condition.
		for (int i = 0; i < count; i++) DecimatedServerStartTest.start.tick();
	}

	/** Whether [player] was sent particles of [type] (the zone and area outlines). */
	static boolean particles(ServerPlayer player, ParticleOptions type) {
		// The packet keeps the sent options object, so comparing with == against the particle
		// constant matches.
		return player.connection.sentPackets().stream().anyMatch(p -> p instanceof ClientboundLevelParticlesPacket shown && shown.particle() == type);
	}

	/**
	 * Reads the damage value of the head gear; the tests use it to tell whether the goggles are
	 * draining, since it must rise while they are on and hold still in creative.
	 */
	static ToIntFunction<ServerPlayer> goggles = p -> GearContent.INSTANCE.gear(p).head().getDamageValue();

	@Test
	@Order(1)
	void gearWornOnThePlayerTick() throws Exception {
		ServerPlayer alex = player("Alex");
		line("give Alex decimated:plate_carrier");
		line("give Alex decimated:night_vision_goggles");
		for (var kind : List.of(GearContent.INSTANCE.getPLATE_CARRIER(), GearContent.INSTANCE.getNIGHT_VISION_GOGGLES())) {
			// Starts at menu slot 9 and moves on until the item is found, so the item must be
			// somewhere in the menu. Shift-clicking it then puts it on.
			int slot = 9;
			while (!alex.inventoryMenu.getSlot(slot).getItem().is(kind.get())) slot++;
			line("click Alex " + slot + " shift");
		}
		GearNetwork.INSTANCE.toggleGoggles(alex);
		tickUntil(() -> alex.hasEffect(MobEffects.NIGHT_VISION) && goggles.applyAsInt(alex) > 0);
		// Armor 8 and a speed under 0.1, the normal walking speed, come from the worn plate
		// carrier.
		assertEquals(8.0, alex.getAttributeValue(Attributes.ARMOR));
		assertTrue(alex.getAttributeValue(Attributes.MOVEMENT_SPEED) < 0.1);
		assertTrue(alex.hasEffect(MobEffects.NIGHT_VISION) && goggles.applyAsInt(alex) > 0);
		// The other player, standing nearby, must have been sent a sync for this player's entity
		// with a plate in it.
		assertTrue(player("Bob").connection.sentPackets().stream().anyMatch(p -> p instanceof GearNetwork.GearSync sync
				&& sync.getEntityId() == alex.getId() && !sync.getPlate().isEmpty()));
	}

	@Test
	@Order(2)
	void aPlayerComingNearSeesTheGearOfPlayersAndSoldiers() throws Exception {
		line("spawnmob decimated:soldier 6 64 0");
		line("join Cara");
		// This one list is read again after ticking, so the check relies on it growing as packets
		// are sent to the new player.
		List<Object> sent = player("Cara").connection.sentPackets();
		int soldier = all(SoldierEntity.class).get(0).getId();
		tickUntil(() -> sent.stream().anyMatch(p -> p instanceof GearNetwork.GearSync sync && sync.getEntityId() == soldier));
		assertTrue(sent.stream().anyMatch(p -> p instanceof GearNetwork.GearSync sync && sync.getEntityId() == soldier));
		assertTrue(sent.stream().anyMatch(p -> p instanceof GearNetwork.GearSync sync && sync.getEntityId() == player("Alex").getId()
				&& !sync.getPlate().isEmpty()));
	}

	@Test
	@Order(3)
	void zombiesTargetPlayersOutsideZonesAndLeaveProtection() throws Exception {
		line("move Alex 500 64 500");
		// The safe zone is created from where the player stands at 500, 64, 500, and the player
		// then moves back to the origin, away from the zombie.
		run("Alex", "place create haven 20 safe Haven");
		line("move Alex 0 64 0");
		line("move Bob 515 64 500");
		line("spawnmob minecraft:zombie 530 64 500");
		Zombie zombie = all(Zombie.class).get(0);
		ticks(30);
		// Bob at 515 is inside the zone, so the zombie at 530 ignores him.
		assertNull(zombie.getTarget());
		line("move Bob 540 64 500");
		// At 540 Bob is out of the zone but has leave protection, so he is still not targeted.
		tickUntil(() -> SafeZones.INSTANCE.hasLeaveProtection(player("Bob")));
		ticks(30);
		assertNull(zombie.getTarget());
		line("move Cara 531 64 500");
		ticks(30);
		// Cara was never in the zone and stands next to the zombie, so she becomes its target.
		assertEquals(player("Cara"), zombie.getTarget());
	}

	@Test
	@Order(4)
	void conversionsIntoBlockedTypesAreStopped() {
		line("spawnmob minecraft:villager 40 64 40 egg");
		Villager villager = all(Villager.class).get(0);
		// A villager may become a zombie_villager: the villager is removed and the new mob exists.
		line("convert #" + villager.getId() + " minecraft:zombie_villager");
		assertTrue(villager.isRemoved());
		assertTrue(all(Zombie.class).stream().anyMatch(z -> z.getType().toString().contains("zombie_villager")));
		line("spawnmob minecraft:zombie 42 64 40");
		// The last zombie in the list is taken as the one just spawned.
		Zombie zombie = all(Zombie.class).get(all(Zombie.class).size() - 1);
		line("convert #" + zombie.getId() + " minecraft:drowned");
		// A zombie's conversion into drowned is stopped: the zombie stays and no drowned appears.
		assertFalse(zombie.isRemoved());
		assertTrue(all(Zombie.class).stream().noneMatch(z -> z.getType().toString().contains("drowned")));
	}

	@Test
	@Order(5)
	void sneakingStandsUpFromAChairAndTheSeatGoes() throws Exception {
		ServerPlayer alex = player("Alex");
		line("move Alex 20 64 22");
		line("setblock 20 63 20 minecraft:stone");
		hold("Alex", "wooden_chair", 1);
		line("rightclick Alex block 20 63 20 up");
		Entity hitbox = all(Interaction.class).get(0);
		line("rightclick Alex entity #" + hitbox.getId());
		// Right-clicking the chair's hitbox seats the player on a seat entity, which is kept here
		// so its removal can be checked.
		Entity seat = alex.getVehicle();
		assertTrue(seat != null);
		line("sneak Alex on");
		// Sneaking ends the ride, and the seat entity is removed along with it.
		tickUntil(seat::isRemoved);
		assertFalse(alex.isPassenger());
		assertTrue(seat.isRemoved());
	}

	@Test
	@Order(6)
	void theClanTagIsInChatAndThePlayerList() throws Exception {
		run("Alex", "clan create Wolves WLF");
		line("chat Alex hello");
		// The tag comes before the name inside the chat brackets of the message the other player
		// received.
		assertEquals("<§8[§bWLF§8] §rAlex> hello", last(player("Bob").receivedMessages()));
		line("list");
		assertTrue(last(DecimatedServerStartTest.start.server.consoleMessages()).contains("§8[§bWLF§8] §rAlex, Bob"));
	}

	@Test
	@Order(7)
	void nobodySleepsInABed() throws Exception {
		line("time night");
		line("move Alex 60 64 60");
		line("setblock 61 64 60 minecraft:red_bed");
		// The bed is used at night, and time is then set to day; the player must not be asleep,
		// and the link must carry the notice.
		line("rightclick Alex block 61 64 60");
		line("time day");
		assertFalse(player("Alex").isSleeping());
		assertTrue(noticed("There's no sleeping through the apocalypse."));
	}

	@Test
	@Order(8)
	void reloadCreativeSprintAndBiomes() throws Exception {
		line("reload");
		// After reload the recipe manager still holds recipes in the decimated namespace.
		assertTrue(DecimatedServerStartTest.start.server.getRecipeManager().getRecipes().stream().anyMatch(r -> r.id().getNamespace().equals("decimated")));

		ServerPlayer alex = player("Alex");
		line("move Alex 100 64 100");
		line("move Bob 103 64 100");
		line("gamemode Alex creative");
		// Goggle damage is sampled before the creative-mode checks and compared afterwards, so it
		// must not change while in creative.
		int drained = goggles.applyAsInt(alex);
		hold("Alex", "water", 1);
		line("finish Alex");
		// Finishing the drink in creative leaves the water in the inventory.
		assertEquals(1, have("Alex", "water"));
		// Waits for an entity data packet about Bob whose first packed item has bit 0x40 set.
		tickUntil(() -> alex.connection.sentPackets().stream().anyMatch(p -> p instanceof ClientboundSetEntityDataPacket data
				&& data.id() == player("Bob").getId() && ((byte) data.packedItems().get(0).value() & 0x40) != 0));
		assertTrue(alex.connection.sentPackets().stream().anyMatch(p -> p instanceof ClientboundSetEntityDataPacket data && data.id() == player("Bob").getId()));
		assertEquals(drained, goggles.applyAsInt(alex));
		line("move Alex 500 64 530");
		// Standing near the haven brings its outline particles.
		tickUntil(() -> particles(alex, ParticleTypes.HAPPY_VILLAGER));
		assertTrue(particles(alex, ParticleTypes.HAPPY_VILLAGER));
		run("Alex", "place create camp 8 camp Camp");
		run("Alex", "place wand");
		var items = alex.getInventory().items;
		// The wand is found by its hover name and moved to the hand; holding it brings the area
		// outline particles.
		for (int i = 0; i < items.size(); i++) if (items.get(i).getHoverName().getString().equals("§6Place Wand")) toHand("Alex", i);
		tickUntil(() -> particles(alex, ParticleTypes.WAX_ON));
		assertTrue(particles(alex, ParticleTypes.WAX_ON));
		line("move Alex 100 64 100");

		line("gamemode Alex survival");
		line("spawnmob minecraft:zombie 100 54 105");
		// The zombie is picked by its y of 54, ten blocks below the player.
		Zombie below = all(Zombie.class).stream().filter(z -> z.getY() == 54).findFirst().orElseThrow();
		ticks(30);
		assertNull(below.getTarget());
		line("sprint Alex on");
		// A walking player is not targeted from below within 30 ticks, but a sprinting one is.
		tickUntil(() -> below.getTarget() == alex);
		assertEquals(alex, below.getTarget());
		double alexThirst = Conditions.INSTANCE.thirst(alex.getStringUUID()), bobThirst = Conditions.INSTANCE.thirst(player("Bob").getStringUUID());
		// tickUntil with a condition that never holds ticks until its limit; up to 7 such rounds
		// run, stopping once Bob's thirst has moved.
		for (int i = 0; i < 7 && Conditions.INSTANCE.thirst(player("Bob").getStringUUID()) == bobThirst; i++) tickUntil(() -> false);
		assertEquals(1.5, bobThirst - Conditions.INSTANCE.thirst(player("Bob").getStringUUID()));
		// Bob loses 1.5 thirst over that span, while the sprinting player loses twice as much,
		// 3.0.
		assertEquals(3.0, alexThirst - Conditions.INSTANCE.thirst(alex.getStringUUID()));

		// The desert fill covers 200 to 260 on x and z, so moving to 230, 230 enters it and the
		// link gets the notice.
		line("fillbiome 200 0 200 260 100 260 minecraft:desert");
		line("move Alex 230 64 230");
		assertTrue(noticed("Entering &aDesert"));
	}

	@Test
	@Order(9)
	void pistonsLeaveGravesAndAnExpiredGraveGoesWhenItsChunkLoads() throws Exception {
		line("give Bob minecraft:stick 2");
		line("move Bob 3000 64 3000");
		line("hurt Bob 100 fall");
		String bobs = " FROM graves WHERE owner_name = 'Bob'";
		tickUntil(() -> sql("SELECT count(*)" + bobs) == 1);
		// The grave position is read from the row made by Bob's death, with each long answer cast
		// to an int coordinate.
		BlockPos grave = new BlockPos((int) sql("SELECT x" + bobs), (int) sql("SELECT y" + bobs), (int) sql("SELECT z" + bobs));
		line("setblock " + grave.getX() + " " + grave.getY() + " " + grave.getZ() + " minecraft:player_head");
		line("piston " + (grave.getX() - 1) + " " + grave.getY() + " " + grave.getZ() + " east");
		// After a player head is set at the grave and a piston pushes east into it from the west,
		// the head is still in place.
		assertTrue(player("Alex").serverLevel().getBlockState(grave).is(Blocks.PLAYER_HEAD));

		String zeds = "SELECT count(*) FROM graves WHERE owner_name = 'Zed'";
		assertEquals(1, sql(zeds));
		line("move Alex 4000 64 4000");
		// Moving a player to 4000, 64, 4000 loads the expired grave's chunk, and its row is then
		// removed.
		tickUntil(() -> sql(zeds) == 0);
		assertEquals(0, sql(zeds));
	}
}
