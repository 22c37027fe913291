/*
 * Checks what a server keeps across a restart, then reuses the restarted server for later checks.
 * The first test drives an out-of-process start through a DecimatedMigrateTest.Console, saves,
 * kills it, edits the saved entity NBT, and then replaces DecimatedServerStartTest.start with a
 * new in-process DecimatedServerStart on the same game directory. Every later test sends console
 * lines to that server through line() and reads its state through the static helpers, so the order
 * annotations matter: tests 2 and 3 share Dee, test 4 reuses Cid from test 2, and tests 5 and 6
 * check the spawn and day time set in test 1.
 */
package examples;

import static examples.DecimatedServerStartTest.all;
import static examples.DecimatedServerStartTest.player;
import static examples.DecimatedServerStartTest.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import dev.decimated.corpse.CorpseEntity;
import dev.decimated.gear.Gear;
import dev.decimated.gear.GearContent;
import dev.decimated.server.game.GameItems;
import dev.decimated.server.web.AdminPanel;
import dev.decimated.soldier.SoldierEntity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The world the server start keeps from one start to the next (a player's own data too, the spawn and the day time), armour, a death's drops and chests' loot, through the start,
 * one test per job, in order. The first start runs in its own JVM as README's command runs it; the restart runs here.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DecimatedWorldTest {
	@BeforeAll
	static void emptyDatabaseAndGameDir() throws Exception {
		DecimatedServerStartTest.emptyDatabaseAndGameDir();
		// Every roll has chance 1.0 and the container roll has min and max 2, so test 4 can expect
		// exactly two bandages in a chest's first slot.
		Files.writeString(DecimatedServerStartTest.gameDir.resolve("config/decimated/economy.json"), """
				{"lootTables": {"military": {"rolls": [{"item": "minecraft:stick", "chance": 1.0}]}},
				 "containerLoot": {"replaceVanilla": false, "rolls": [{"item": "bandage", "chance": 1.0, "min": 2, "max": 2}]}, "lootEmptyChance": 0.0, "lootChanceMultiplier": 1.0}""");
		Files.writeString(DecimatedServerStartTest.gameDir.resolve("server.properties"), "server-port=" + DecimatedMigrateTest.freePort() + "\n");
		DecimatedMigrateTest.gameDir = DecimatedServerStartTest.gameDir;
	}

	@AfterAll
	static void stop() { line("stop"); }

	static void line(String line) { DecimatedServerStartTest.start.line(line); }

	@Test
	@Order(1)
	void aRestartKeepsCratesSoldiersAndBodiesAndDropsSeatsAndDecoys() throws Exception {
		var first = new DecimatedMigrateTest.Console();
		first.until("Done!");
		// Among these steps, Alex's spawn is set at 12 64 -7 and the time to 54000 for tests 5 and
		// 6. Two crates are placed on stone at x 0 and x 4, and 4 64 3 is then set to air. Bob is
		// killed wearing a plate carrier, and the chair and flare are used from hotbar slots 1 and
		// 2.
		for (String line : List.of("join Alex", "op Alex", "move Alex 12 64 -7", "as Alex setspawn", "time 54000", "join Bob", "move Alex 0 64 0", "setblock 0 63 3 minecraft:stone", "look Alex 0.5 63.5 3.5",
				"as Alex lootchest place military", "setblock 4 63 3 minecraft:stone", "look Alex 4.5 63.5 3.5", "as Alex lootchest place military",
				"wait 1", "setblock 4 64 3 minecraft:air", "give Alex decimated:military_jacket", "click Alex 36", "click Alex 6", "give Alex decimated:plate_carrier", "rightclick Alex",
				"give Alex minecraft:stone_sword", "move Alex 20 64 30", "as Alex place create yard 8 camp Yard", "wait 1",
				"as Alex soldiers yard 1", "as Alex soldiers yard dress", "as Alex soldiers yard on", "give Bob decimated:plate_carrier", "move Bob 5 64 5",
				"hurt Bob 100", "dadmin give Alex wooden_chair 1", "dadmin give Alex flare 1", "hold Alex 1", "move Alex 2 64 30",
				"rightclick Alex block 0 63 30 up", "hold Alex 2", "throw Alex 40 64 40", "wait 6")) first.write(line);
		// Captures the numeric id of an interaction entity within 3 blocks of Alex, and the
		// assertion fails the test if none is listed.
		Matcher hitbox = Pattern.compile("#(\\d+) minecraft:interaction").matcher(String.join("\n", first.send("near Alex 3", "minecraft:interaction")));
		assertTrue(hitbox.find());
		first.write("rightclick Alex entity #" + hitbox.group(1));
		first.write("near Alex 300");
		// The near listing is read through the reply to where. This text therefore holds both the
		// entity types checked below and the position Alex is compared against after the restart.
		String near = String.join("\n", first.send("where Alex", "Alex is at"));
		for (String type : List.of("decimated:soldier", "decimated:corpse", "minecraft:armor_stand", "minecraft:villager")) assertTrue(near.contains(type), near);
		first.send("save-all", "Saved the game");
		// A forced kill skips any shutdown save, so the restart sees only what save-all wrote.
		first.process.destroyForcibly().waitFor(30, TimeUnit.SECONDS);
		// the worn gear saved as it was when gear had two slots
		Path world = DecimatedServerStartTest.gameDir.resolve("world/overworld.dat");
		CompoundTag saved = NbtIo.read(world);
		for (Tag entity : saved.getList("Entities", Tag.TAG_COMPOUND)) {
			CompoundTag gear = ((CompoundTag) entity).getCompound("neoforge:attachments").getCompound("decimated:gear");
			// Only entities whose gear compound has a Size key are changed. The later check that
			// the slot count equals Gear.SIZE then shows that loading widens old two-slot gear.
			if (gear.contains("Size")) gear.putInt("Size", 2);
		}
		NbtIo.write(saved, world);

		// Restarts the server in this JVM on the same game directory, and every helper used below
		// reads this instance.
		DecimatedServerStartTest.start = new DecimatedServerStart();
		SoldierEntity soldier = all(SoldierEntity.class).stream().filter(s -> s.getPost().equals("place:yard")).findFirst().orElseThrow();
		assertEquals(List.of("soldier", true), List.of(soldier.getRole(), soldier.getGun().is(Items.STONE_SWORD)));
		Gear gear = GearContent.INSTANCE.gear(soldier);
		assertEquals(List.of(Gear.SIZE, true, "decimated:military_jacket"), List.of(gear.getSlots(), gear.plate().is(GearContent.INSTANCE.getPLATE_CARRIER().get()),
				BuiltInRegistries.ITEM.getKey(soldier.getItemBySlot(EquipmentSlot.CHEST).getItem()).toString()));
		CorpseEntity body = all(CorpseEntity.class).get(0);
		assertTrue(body.getPlate().is(GearContent.INSTANCE.getPLATE_CARRIER().get()));
		assertTrue(all(ArmorStand.class).isEmpty() && all(Villager.class).isEmpty());
		// the crate whose block is gone goes at start, in the spawn chunks, not at the sweep a minute later
		DecimatedServerStartTest.tickUntil(() -> sql("SELECT count(*) FROM loot_chests") == 1);
		assertEquals(1, sql("SELECT count(*) FROM loot_chests"));
		Matcher at = Pattern.compile("Alex is at (-?\\d+), (-?\\d+), (-?\\d+)").matcher(near);
		assertTrue(at.find());
		line("join Alex");
		ServerPlayer alex = player("Alex");
		assertEquals(new BlockPos(Integer.parseInt(at.group(1)), Integer.parseInt(at.group(2)), Integer.parseInt(at.group(3))), alex.blockPosition());
		assertEquals(List.of(true, true, true), List.of(GearContent.INSTANCE.gear(alex).plate().is(GearContent.INSTANCE.getPLATE_CARRIER().get()),
				alex.getItemBySlot(EquipmentSlot.CHEST).is(soldier.getItemBySlot(EquipmentSlot.CHEST).getItem()),
				alex.getInventory().items.get(0).is(Items.STONE_SWORD)));
		// 1300 ticks at 20 per second is 65 seconds, which is past the minute-later sweep, so the
		// one crate left must survive it too.
		for (int i = 0; i < 1300; i++) DecimatedServerStartTest.start.tick();
		assertEquals(1, sql("SELECT count(*) FROM loot_chests"));
		// Position 0 64 3, above the first crate's stone, must hold a barrier.
		assertTrue(DecimatedServerStartTest.start.server.overworld().getBlockState(new BlockPos(0, 64, 3)).is(Blocks.BARRIER));
	}

	@Test
	@Order(2)
	void armourLowersTheSameHit() {
		line("join Cid");
		line("join Dee");
		line("give Cid decimated:military_jacket");
		line("click Cid 36");
		line("click Cid 6");
		assertEquals(6, player("Cid").getArmorValue());
		line("hurt Cid 4 cactus");
		line("hurt Dee 4 cactus");
		assertEquals(16, player("Dee").getHealth());
		// Dee takes the full 4 (20 to 16). Cid's 6 armour takes 16% off: max(6 / 5, 6 − 4 / 2) = 4
		// and 4 / 25 = 0.16, so he takes 4 × 0.84 = 3.36 and is left with 16.64, as vanilla's
		// formula gives with no toughness.
		assertEquals(16.64f, player("Cid").getHealth(), 0.001f);
	}

	@Test
	@Order(3)
	void aDeathWithNoRoomForAGraveDropsTheInventory() {
		line("give Dee decimated:bandage 3");
		line("give Dee minecraft:stick 2");
		line("move Dee 0 320 0");
		// y 320 puts Dee at the top of the overworld's default build range, so a death there finds
		// no room for a grave.
		line("hurt Dee 100 cactus");
		// Only items above y 319 count, which leaves out drops from earlier deaths nearer the
		// ground, such as Bob's.
		List<ItemStack> dropped = all(ItemEntity.class).stream().filter(e -> e.getY() > 319).map(ItemEntity::getItem).toList();
		assertEquals(2, dropped.size());
		assertTrue(player("Dee").getInventory().isEmpty());
		assertEquals(5, dropped.stream().mapToInt(ItemStack::getCount).sum());
	}

	@Test
	@Order(4)
	void aChestTableRollsTheEconomysContainerLoot() {
		line("setblock 3 64 3 minecraft:chest minecraft:chests/simple_dungeon");
		line("setblock 5 64 3 minecraft:chest minecraft:gameplay/fishing");
		line("move Cid 4 64 1");
		line("rightclick Cid block 3 64 3");
		// The simple_dungeon chest gets the economy's two bandages in slot 0.
		assertTrue(GameItems.INSTANCE.isItem(player("Cid").containerMenu.getSlot(0).getItem(), "bandage"));
		assertEquals(2, player("Cid").containerMenu.getSlot(0).getItem().getCount());
		line("close Cid");
		line("rightclick Cid block 5 64 3");
		// The fishing table is not a chest table, so its slot 0 gets no bandage.
		assertTrue(player("Cid").containerMenu.getSlot(0).getItem().isEmpty());
	}

	@Test
	@Order(5)
	void aRestartKeepsTheSpawnTheFirstStartSet() {
		BlockPos spawn = new BlockPos(12, 64, -7);
		line("join Eve");
		assertEquals(spawn, player("Eve").blockPosition());
		line("op Eve");
		line("move Eve 40 64 40");
		line("as Eve spawn");
		assertEquals(spawn, player("Eve").blockPosition());
	}

	@Test
	@Order(6)
	void aRestartKeepsTheDayTimeTheFirstStartSet() {
		JsonObject world = AdminPanel.INSTANCE.data().getAsJsonObject("world");
		long time = world.get("time").getAsLong();
		assertEquals(3, world.get("day").getAsLong());
		// 54000 is 2 × 24000 + 6000, which is day 3 at time 6000. The bound below 13000 leaves
		// room for the ticks run since, including the 1300 of the first test.
		assertTrue(time >= 6000 && time < 13000, world.toString());
	}
}
