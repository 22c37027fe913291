/*
 * Checks what players do by hand on the running server: shop pages and buying, service NPCs,
 * graves, loot crates and backpacks, traps, furniture, medicine, throwables and gear, the place
 * wand, and an admin inventory edit. Before all tests, economy.json and quests.json are written
 * into the game directory; the assertions depend on their prices, slots and loot rolls. The server
 * then starts in this JVM and two players join. The helpers here act through console lines sent to
 * DecimatedServerStartTest.start and read state back from player objects, menus, sent packets and
 * SQL; DecimatedServerEventsTest reuses hold, have, line and toHand. Tests run in order and share
 * coins, inventories, NPCs and kills.
 */
package examples;

import static examples.DecimatedServerStartTest.count;
import static examples.DecimatedServerStartTest.player;
import static examples.DecimatedServerStartTest.run;
import static examples.DecimatedServerStartTest.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.decimated.gear.GearContent;
import dev.decimated.server.game.Conditions;
import dev.decimated.server.game.GameItems;
import dev.decimated.server.game.Infection;
import dev.decimated.server.game.Quests;
import dev.decimated.server.web.AdminPanel;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.item.ItemStack;

import kotlin.Unit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** What players do with their hands and open menus on Decimated's server, through the start, one test per job, in order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DecimatedServerHandsTest {
	@BeforeAll
	static void start() throws Exception {
		DecimatedServerStartTest.emptyDatabaseAndGameDir();
		var config = DecimatedServerStartTest.gameDir.resolve("config/decimated");
		// The tests below depend on these values. Bandages are 20 coins for 2. The canteen at slot
		// 50 lands on page two, at menu slot 5. The doctor costs 50. Bandages sell for 10 each.
		// The medical table always rolls exactly 2 bandages, and with a 0 minute refill the crate
		// holds 2 again on the next opening. A backpack always holds one can of beans.
		Files.writeString(config.resolve("economy.json"), """
				{"shop": [{"item": "bandage", "price": 20, "amount": 2, "slot": 0}, {"item": "splint", "price": 500, "slot": 1},
				  {"item": "canteen", "price": 30, "slot": 50}],
				 "services": {"doctorPrice": 50, "repairPricePerFull": 100}, "sellPrices": {"bandage": 10},
				 "dealers": {"gunsmith": {"name": "Gunsmith", "listings": [{"item": "machete", "price": 40, "slot": 4}]}},
				 "lootTables": {"medical": {"name": "Medical", "rolls": [{"item": "bandage", "chance": 1.0, "min": 2, "max": 2}]}},
				 "backpackLoot": [{"item": "canned_beans", "chance": 1.0}], "lootChestRefillMinutes": 0, "lootEmptyChance": 0.0, "lootChanceMultiplier": 1.0}""");
		Files.writeString(config.resolve("quests.json"), """
				{"quests": [{"id": "scavenger", "name": "Scavenger", "board": true, "objective": {"type": "loot", "target": ["medical"]}}]}""");
		DecimatedServerStartTest.start = new DecimatedServerStart();
		line("join Alex");
		line("join Bob");
		tickUntil(() -> count("SELECT count(*) FROM players") == 2);
		line("op Alex");
		line("move Alex 0 64 0");
		line("move Bob 2 64 0");
	}

	@AfterAll
	static void stop() { line("stop"); }

	/**
	 * Sends one console line to the shared server start.
	 */
	static void line(String line) { DecimatedServerStartTest.start.line(line); }

	static long count(String sql) {
		try {
			// Rethrows any failure unchecked, so callers, including the conditions passed to
			// tickUntil, need no throws clause.
			return DecimatedServerStartTest.count(sql);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs a console line and ticks until [name] was told something new; answers the first new message. */
	static String told(String name, String line) throws Exception {
		List<Component> messages = player(name).receivedMessages();
		// Keeps the player's message list and its size before the line, then returns the first
		// message added after it, or an empty string if tickUntil gave up first.
		int before = messages.size();
		line(line);
		tickUntil(() -> messages.size() > before);
		return messages.size() > before ? messages.get(before).getString() : "";
	}

	/**
	 * The balance is read from the players table, so a change only shows once it has been written
	 * there; the tests tick until they see the expected value.
	 */
	static long coins(String name) { return count("SELECT balance FROM players WHERE name = '" + name + "'"); }

	/** Gives a Decimated item and holds it in the main hand. */
	static ItemStack hold(String name, String kind, int count) throws Exception {
		// The admin give command runs with no acting player, and the stack is then moved into the
		// hand from the first slot holding it.
		run(null, "dadmin give " + name + " " + kind + " " + count);
		return toHand(name, slotOf(name, kind));
	}

	/** Holds the stack of that inventory slot; from the main inventory it is first swapped into hotbar slot 8 in the inventory screen. */
	static ItemStack toHand(String name, int slot) {
		// For slot 20, for example: click 20 picks the stack up, click 44 (hotbar slot 8 in the
		// inventory screen) swaps it with what was there, click 20 puts that item back, and slot 8
		// is then held.
		if (slot >= 9) {
			for (int menuSlot : new int[] {slot, 44, slot}) line("click " + name + " " + menuSlot);
			slot = 8;
		}
		line("hold " + name + " " + slot);
		return player(name).getMainHandItem();
	}

	/** The first inventory slot holding that Decimated item, or -1. */
	static int slotOf(String name, String kind) {
		var items = player(name).getInventory().items;
		// Returns the lowest index that matches.
		for (int i = 0; i < items.size(); i++) if (GameItems.INSTANCE.isItem(items.get(i), kind)) return i;
		return -1;
	}

	static int have(String name, String kind) {
		// Adds up the counts of every matching stack across the inventory.
		return player(name).getInventory().items.stream().filter(s -> GameItems.INSTANCE.isItem(s, kind)).mapToInt(ItemStack::getCount).sum();
	}

	/**
	 * Reads from the open container menu, so the slot numbers are that menu's, not the
	 * inventory's.
	 */
	static String slot(String name, int slot) { return player(name).containerMenu.getSlot(slot).getItem().getHoverName().getString(); }

	/** The title of the last menu the player was shown. */
	static String title(String name) {
		String title = "";
		// Scans every open-screen packet sent so far and keeps the title of the last one; an empty
		// string means no menu was ever shown.
		for (Object p : player(name).connection.sentPackets()) if (p instanceof ClientboundOpenScreenPacket open) title = open.getTitle().getString();
		return title;
	}

	static Entity nearest(String name, String type) {
		Entity found = null;
		// Returns the last live entity with that type id in the level's iteration order; distance
		// is not considered.
		for (Entity e : player(name).serverLevel().getAllEntities()) if (e.getType().toString().equals(type) && !e.isRemoved()) found = e;
		return found;
	}

	@Test
	@Order(1)
	void shopPagesBuyingAndADealer() throws Exception {
		// With 60 coins and the canteen at slot 50, the shop opens on page 1 of 2.
		run(null, "dadmin coins Alex set 60");
		line("as Alex shop");
		tickUntil(() -> title("Alex").equals("§8Survivor Shop §7- Page 1 (1/2)"));
		assertEquals("§aBandage §7x2 §8» §e20 coins", slot("Alex", 0));
		// Slot 53 is the next-page button, and slot 45 is the previous-page button on page two.
		line("click Alex 53");
		tickUntil(() -> title("Alex").endsWith("(2/2)"));
		assertEquals("§2Canteen §8» §e30 coins", slot("Alex", 5));
		assertEquals("§7« Previous page", slot("Alex", 45));
		line("click Alex 45");
		tickUntil(() -> title("Alex").endsWith("(1/2)"));
		line("click Alex 0");
		tickUntil(() -> have("Alex", "bandage") == 2);
		// The bandage pair costs 20, and 60 minus 20 leaves 40.
		assertEquals(40, coins("Alex"));
		line("click Alex 1");
		for (int i = 0; i < 10; i++) DecimatedServerStartTest.start.tick();
		// The 500 coin splint costs more than the 40 left, so ten ticks later the balance is
		// unchanged.
		assertEquals(40, coins("Alex"));
		line("close Alex");
		line("as Alex dadmin npc gunsmith");
		line("rightclick Bob entity Gunsmith");
		// Waits until the dealer's menu has replaced the player's own inventory menu.
		tickUntil(() -> player("Bob").containerMenu != player("Bob").inventoryMenu);
		assertEquals("§8Gunsmith", title("Bob"));
		assertEquals("§fMachete §8» §e40 coins", slot("Bob", 4));
		line("close Bob");
	}

	@Test
	@Order(2)
	void serviceNpcs() throws Exception {
		run(null, "dadmin coins Alex set 100");
		line("as Alex dadmin npc doctor");
		// Without any condition the doctor charges nothing; once bleeding, treatment costs 50 and
		// takes the balance from 100 to 50.
		assertEquals("§7The Doctor looks you over. \"You're fine. Go on.\"", told("Alex", "rightclick Alex entity Doctor"));
		run(null, "dadmin bleed Alex");
		assertEquals("§aThe Doctor treated your bleeding. §7(-50 coins)", told("Alex", "rightclick Alex entity Doctor"));
		assertFalse(Conditions.INSTANCE.isBleeding(player("Alex").getStringUUID()));
		run(null, "dadmin bleed Bob");
		// Bob cannot pay the 50, so he is told the price instead.
		assertEquals("§cTreatment costs §e50 coins§c.", told("Bob", "rightclick Bob entity Doctor"));

		ItemStack machete = hold("Alex", "machete", 1);
		line("attack Alex Bob");
		// One attack wears the machete by one point; the mechanic repairs it for 10, leaving 40
		// coins.
		assertEquals(1, machete.getDamageValue());
		line("as Alex dadmin npc mechanic");
		assertEquals("§aGood as new. §7(-10 coins)", told("Alex", "rightclick Alex entity Mechanic"));
		assertEquals(0, machete.getDamageValue());

		line("as Alex dadmin npc trader");
		line("rightclick Alex entity Scrap Trader");
		// Each stack is picked up from the player's part of the trader screen, addressed at 54
		// plus its inventory index, and dropped into trader slots 0 and 1.
		line("click Alex " + (54 + slotOf("Alex", "bandage")));
		line("click Alex 0");
		line("click Alex " + (54 + slotOf("Alex", "machete")));
		line("click Alex 1");
		// Only the 2 bandages have a sell price, at 10 each, so 20 coins are paid and the machete
		// is returned.
		assertEquals("§aSold 2 item(s) for §e20 coins§a. §7The rest came back.", told("Alex", "close Alex"));
		// The 40 left after the doctor and mechanic plus the 20 from the sale gives 60.
		tickUntil(() -> coins("Alex") == 60);
		assertEquals(60, coins("Alex"));
		assertEquals(0, have("Alex", "bandage"));
		assertEquals(1, have("Alex", "machete"));

		line("as Alex dadmin npc survivor");
		line("rightclick Alex entity Survivor");
		assertTrue(player("Alex").receivedMessages().stream().anyMatch(m -> m.getString().contains("Here, take this.")));
		// A second talk with the survivor still answers with some message.
		assertFalse(told("Alex", "rightclick Alex entity Survivor").isEmpty());

		line("as Alex dadmin npc quests");
		line("rightclick Alex entity Quest Giver");
		tickUntil(() -> player("Alex").containerMenu != player("Alex").inventoryMenu);
		assertEquals("§fScavenger §8(job)", slot("Alex", 18));
		// Clicking the board entry at slot 18 takes the quest, and slot 0 then lists it as active.
		assertEquals("§6§lNew quest: §eScavenger", told("Alex", "click Alex 18"));
		tickUntil(() -> slot("Alex", 0).equals("§eScavenger"));
		assertEquals("§eScavenger", slot("Alex", 0));
		line("close Alex");
	}

	@Test
	@Order(3)
	void gravesOpenSaveLootAllAndGo() throws Exception {
		ServerPlayer bob = player("Bob");
		hold("Bob", "splint", 1);
		hold("Bob", "antibiotics", 1);
		// The splint's cell in the grave menu is taken as 18 plus its inventory index, computed
		// while Bob still holds it.
		int splint = 18 + slotOf("Bob", "splint");
		// At most 40 attacks, stopping as soon as Bob dies.
		for (int i = 0; i < 40 && bob.isAlive(); i++) line("attack Alex Bob");
		tickUntil(() -> nearest("Alex", "decimated:corpse") != null);
		Entity body = nearest("Alex", "decimated:corpse");
		// The corpse entity stands on a player head block.
		assertTrue(body.level().getBlockState(body.blockPosition()).is(Blocks.PLAYER_HEAD));
		line("rightclick Alex entity #" + body.getId());
		assertEquals("§8Bob's belongings", title("Alex"));
		assertEquals("item.decimated.splint", slot("Alex", splint));
		line("click Alex " + splint);
		line("click Alex 89");
		line("close Alex");
		// Picking up the splint and clicking slot 89 moves it out of the grave; after closing, the
		// stored items JSON no longer contains splint.
		tickUntil(() -> count("SELECT count(*) FROM graves WHERE items::text NOT LIKE '%splint%'") == 1);
		assertEquals(1, have("Alex", "splint"));
		line("sneak Alex on");
		line("rightclick Alex entity #" + body.getId());
		line("sneak Alex off");
		// A sneaking right-click takes everything left, so the grave row and the corpse both go
		// and the antibiotics end up with the looter.
		tickUntil(() -> count("SELECT count(*) FROM graves") == 0);
		assertTrue(body.isRemoved());
		assertEquals(1, have("Alex", "antibiotics"));
		// Bob respawns so that later tests can use him again.
		line("respawn Bob");
	}

	@Test
	@Order(4)
	void lootCratesAndBackpacks() throws Exception {
		line("setblock 0 63 3 minecraft:stone");
		line("look Alex 0 100 0");
		// Looking up at the sky finds no block in range, so nothing is placed; looking at the
		// stone at 0, 63, 3 puts the crate above it at 0, 64, 3.
		assertEquals("§cLook at a block within 6 blocks.", run("Alex", "lootchest place medical"));
		line("look Alex 0.5 63.5 3.5");
		assertEquals("§aPlaced a medical loot crate.", run("Alex", "lootchest place medical"));
		// Selects the first empty inventory slot so that the right-click opens the crate instead
		// of using a held item.
		int free = 0;
		while (!player("Alex").getInventory().items.get(free).isEmpty()) free++;
		line("hold Alex " + free);
		line("rightclick Alex block 0 64 3");
		assertEquals("Medical", title("Alex"));
		// The first 27 menu slots belong to the crate, and their counts add up to the 2 bandages
		// the medical table rolls.
		assertEquals(2, player("Alex").containerMenu.slots.stream().limit(27).mapToInt(s -> s.getItem().getCount()).sum());
		assertTrue(Quests.INSTANCE.completed(player("Alex").getStringUUID()).stream().anyMatch(q -> q.getId().equals("scavenger")));
		int bandages = have("Alex", "bandage");
		// Shift-clicking every crate slot moves all of its contents into the inventory, so the
		// bandage count rises by 2.
		for (int i = 0; i < 27; i++) line("click Alex " + i + " shift");
		line("close Alex");
		assertEquals(bandages + 2, have("Alex", "bandage"));
		line("rightclick Alex block 0 64 3");
		// With a 0 minute refill, the crate holds 2 again on the very next opening.
		assertEquals(2, player("Alex").containerMenu.slots.stream().limit(27).mapToInt(s -> s.getItem().getCount()).sum());
		line("close Alex");

		var level = player("Alex").serverLevel();
		// The stone layer at y 40 covers every x and z from -48 to 48, the largest distance the
		// backpack message names.
		for (int x = -48; x <= 48; x++) for (int z = -48; z <= 48; z++) level.setBlock(new BlockPos(x, 40, z), Blocks.STONE.defaultBlockState(), 3);
		assertEquals("§aA backpack appeared somewhere 16 to 48 blocks from you.", run("Alex", "lootchest backpack"));
		Entity backpack = null;
		// The backpack is found as an interaction entity tagged with the decimated_backpack
		// prefix; the last match is kept.
		for (Entity e : level.getAllEntities()) if (e instanceof Interaction && e.getTags().stream().anyMatch(t -> t.startsWith("decimated_backpack:"))) backpack = e;
		line("rightclick Alex entity #" + backpack.getId());
		assertEquals("§8Backpack", title("Alex"));
		int beans = have("Alex", "canned_beans");
		for (int i = 0; i < 27; i++) line("click Alex " + i + " shift");
		line("close Alex");
		assertEquals(beans + 1, have("Alex", "canned_beans"));
		// Emptying the backpack gives one can of beans and removes the backpack entity.
		assertTrue(backpack.isRemoved());
	}

	@Test
	@Order(5)
	void trapsHurtExplodeCreditAndBreak() throws Exception {
		List<String> kinds = List.of("barbed_wire", "landmine", "bear_trap", "motion_sensor");
		for (int i = 0; i < kinds.size(); i++) {
			// Traps go on stone at x 30, 32, 34 and 36 along z 0, standing at y 64: barbed wire,
			// landmine, bear trap, then motion sensor.
			line("setblock " + (30 + 2 * i) + " 63 0 minecraft:stone");
			hold("Alex", kinds.get(i), 1);
			line("rightclick Alex block " + (30 + 2 * i) + " 63 0 up");
		}
		tickUntil(() -> count("SELECT count(*) FROM traps") == 4);
		assertEquals(4, count("SELECT count(*) FROM traps"));
		// Waits three seconds of real time, not ticks, before Bob steps onto a trap.
		Thread.sleep(3000);
		line("move Bob 34 64 0");
		tickUntil(() -> player("Bob").getHealth() < 20);
		// On the bear trap at 34, Bob drops from 20 to 14 health.
		assertEquals(14, player("Bob").getHealth());
		line("move Bob 30 64 0");
		// The barbed wire at 30 hurts him further.
		tickUntil(() -> player("Bob").getHealth() < 14);
		line("move Bob 2 64 0");
		line("spawnmob minecraft:zombie 32 64 0");
		var zombie = (Zombie) nearest("Alex", "minecraft:zombie");
		line("hurt #" + zombie.getId() + " " + (zombie.getHealth() - 1));
		// A zombie standing on the landmine at 32 is hurt down to one health. The kills by Alex
		// reach 2: Bob in the graves test, and this zombie.
		tickUntil(() -> count("SELECT count(*) FROM kills WHERE killer_name = 'Alex'") == 2);
		assertTrue(zombie.isDeadOrDying());
		assertEquals(1, count("SELECT count(*) FROM kills WHERE killer_name = 'Alex' AND victim_type = 'ZOMBIE'"));
		line("break Alex 30 64 0");
		assertTrue(level().getBlockState(new BlockPos(30, 64, 0)).isAir());
		tickUntil(() -> count("SELECT count(*) FROM traps") == 2);
		// Breaking the barbed wire clears its block, and the trap rows fall from 4 to 2.
		assertEquals(2, count("SELECT count(*) FROM traps"));
	}

	@Test
	@Order(6)
	void furniturePlaceSitUseDoorPickUpAndSafeZones() throws Exception {
		var level = player("Alex").serverLevel();
		for (String kind : List.of("wooden_chair", "workbench", "shop_counter_door", "street_lamp")) {
			hold("Alex", kind, 1);
			// Each piece goes on the block two x apart from the last, at 10, 12, 14 and 16 on z
			// 30, so hitbox(x) finds it at y 64.
			line("rightclick Alex block " + (10 + 2 * List.of("wooden_chair", "workbench", "shop_counter_door", "street_lamp").indexOf(kind)) + " 63 30 up");
		}
		assertEquals(0, have("Alex", "street_lamp"));
		// The workbench fills its block with a barrier, and the street lamp puts a light block at
		// y 65.
		assertTrue(level.getBlockState(new BlockPos(12, 64, 30)).is(Blocks.BARRIER));
		assertTrue(level.getBlockState(new BlockPos(16, 65, 30)).is(Blocks.LIGHT));
		// In turn: the chair seats the player, the workbench opens a crafting menu, the door
		// leaves its block as air, and an attack on the lamp removes its hitbox and light.
		line("rightclick Alex entity #" + hitbox(10).getId());
		assertTrue(player("Alex").getVehicle().getTags().contains("decimated_seat"));
		line("rightclick Alex entity #" + hitbox(12).getId());
		assertTrue(player("Alex").containerMenu instanceof CraftingMenu);
		line("close Alex");
		line("rightclick Alex entity #" + hitbox(14).getId());
		assertTrue(level.getBlockState(new BlockPos(14, 64, 30)).isAir());
		line("attack Alex #" + hitbox(16).getId());
		assertNull(hitbox(16));
		assertTrue(level.getBlockState(new BlockPos(16, 65, 30)).isAir());
		line("move Alex 20 64 30");
		run("Alex", "place create yard 8 camp Yard");
		run("Alex", "place safe yard on");
		// Inside the safe camp zone made at 20, 64, 30, Bob's table placement is refused: no
		// hitbox appears and the table stays in his inventory.
		hold("Bob", "wooden_table", 1);
		line("rightclick Bob block 20 63 30 up");
		assertNull(hitbox(20));
		assertEquals(1, have("Bob", "wooden_table"));
		line("move Alex 0 64 0");
	}

	static net.minecraft.server.level.ServerLevel level() { return player("Alex").serverLevel(); }

	/** The furniture hitbox standing on the block at x, 64, 30. */
	static Entity hitbox(int x) {
		for (Entity e : player("Alex").serverLevel().getAllEntities()) {
			// Returns the first live interaction entity at that block, or null.
			if (e instanceof Interaction && !e.isRemoved() && e.blockPosition().equals(new BlockPos(x, 64, 30))) return e;
		}
		return null;
	}

	@Test
	@Order(7)
	void medicineAndDrinks() throws Exception {
		run(null, "dadmin bleed Alex");
		run(null, "dadmin breakleg Alex");
		run(null, "dadmin infect Alex");
		// Sets all four conditions at once; each following item is checked against the one it
		// treats.
		run(null, "dadmin thirst Alex 10");
		String uuid = player("Alex").getStringUUID();
		ItemStack bandages = hold("Alex", "bandage", 2);
		int before = bandages.getCount();
		line("rightclick Alex");
		line("rightclick Alex");
		// Two right-clicks use only one bandage.
		assertEquals(before - 1, bandages.getCount());
		assertFalse(Conditions.INSTANCE.isBleeding(uuid));
		hold("Alex", "splint", 1);
		line("rightclick Alex");
		assertFalse(Conditions.INSTANCE.hasBrokenLeg(uuid));
		hold("Alex", "antibiotics", 1);
		line("rightclick Alex");
		assertFalse(Infection.INSTANCE.isInfected(uuid));
		hold("Alex", "painkillers", 1);
		line("rightclick Alex");
		// After the painkillers, exactly one effect is active.
		assertEquals(1, player("Alex").getActiveEffects().size());
		hold("Alex", "water", 1);
		line("rightclick Alex");
		line("finish Alex");
		// With thirst set to 10, drinking the water leaves 45 when truncated to an int.
		assertEquals(45, (int) Conditions.INSTANCE.thirst(uuid));
	}

	@Test
	@Order(8)
	void gearThrowablesRadioCanteen() throws Exception {
		line("spawnmob minecraft:zombie 50 64 50");
		hold("Alex", "flare", 1);
		line("throw Alex 40 64 40");
		Entity decoy = nearest("Alex", "minecraft:villager");
		assertTrue(decoy.getTags().contains("decimated_decoy"));
		tickUntil(() -> ((Zombie) nearest("Alex", "minecraft:zombie")).getTarget() == decoy);
		// The thrown flare spawns a villager tagged decimated_decoy, and the zombie turns to it.
		assertEquals(decoy, ((Zombie) nearest("Alex", "minecraft:zombie")).getTarget());
		hold("Alex", "radio", 1);
		assertTrue(told("Alex", "rightclick Alex").startsWith("§8[§7Radio§8]"));
		run(null, "dadmin thirst Alex 10");
		ItemStack canteen = hold("Alex", "canteen", 1);
		line("rightclick Alex");
		// One canteen sip from thirst 10 gives 30 and leaves 3 sips in the stack's custom data.
		assertEquals(30, (int) Conditions.INSTANCE.thirst(player("Alex").getStringUUID()));
		assertEquals(3, canteen.get(DataComponents.CUSTOM_DATA).copyTag().getInt("canteen_sips"));
		line("setblock 0 64 -2 minecraft:water");
		line("rightclick Alex block 0 64 -2");
		// Right-clicking the water block adds one sip, taking 3 to 4.
		assertEquals(4, canteen.get(DataComponents.CUSTOM_DATA).copyTag().getInt("canteen_sips"));

		hold("Alex", "flashlight", 1);
		tickUntil(() -> player("Alex").hasEffect(MobEffects.NIGHT_VISION));
		assertTrue(player("Alex").hasEffect(MobEffects.NIGHT_VISION));
		line("give Alex decimated:plate_carrier");
		var menu = player("Alex").inventoryMenu;
		int plate = 9;
		while (!menu.getSlot(plate).getItem().is(GearContent.INSTANCE.getPLATE_CARRIER().get())) plate++;
		line("click Alex " + plate + " shift");
		// Shift-clicking the plate carrier puts it into menu slot 46 of the player's inventory
		// menu.
		assertTrue(menu.getSlot(46).getItem().is(GearContent.INSTANCE.getPLATE_CARRIER().get()));
	}

	@Test
	@Order(9)
	void placeWandCorners() throws Exception {
		run("Alex", "place wand");
		var items = player("Alex").getInventory().items;
		for (int i = 0; i < items.size(); i++) if (items.get(i).getHoverName().getString().equals("§6Place Wand")) toHand("Alex", i);
		line("leftclick Alex 0 64 0");
		line("rightclick Alex block 20 70 20");
		// The wand's left and right clicks set the box corners. The expected centre and radius
		// match (0 + 21) / 2 = 10.5 and 10.5 × √2 ≈ 14.85.
		assertEquals("§aCreated camp Base Camp §7(base): world box 0, 64, 0 to 20, 70, 20 (round: radius 14.8 around 10.5, 10.5).",
				run("Alex", "place create base box camp Base Camp"));
	}

	@Test
	@Order(10)
	void whatAnAdminPutsInAnUnbackedCellOfAPlayersInventoryComesBack() throws Exception {
		hold("Alex", "bandage", 1);
		int bandages = have("Alex", "bandage");
		// The acting player opens Bob's inventory through the admin panel's player.inventory
		// action; the answer callback ignores the reply.
		AdminPanel.INSTANCE.act(player("Alex").getStringUUID(),
				JsonParser.parseString("{\"action\": \"player.inventory\", \"uuid\": \"" + player("Bob").getStringUUID() + "\"}"), answer -> Unit.INSTANCE);
		// The held bandage is picked up from the acting player's own part of the screen at 81 plus
		// the selected hotbar index and dropped on cell 41. After closing, the bandage count must
		// be what it was.
		line("click Alex " + (81 + player("Alex").getInventory().selected));
		line("click Alex 41");
		line("close Alex");
		assertEquals(bandages, have("Alex", "bandage"));
	}
}
