package examples;

import static examples.DecimatedServerStartTest.all;
import static examples.DecimatedServerStartTest.player;
import static examples.DecimatedServerStartTest.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.decimated.corpse.CorpseEntity;
import dev.decimated.gear.GearContent;
import dev.decimated.server.game.GameItems;
import dev.decimated.soldier.SoldierEntity;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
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
 * The world the server start keeps from one start to the next, armour, a death's drops and chests' loot, through the start,
 * one test per job, in order. The first start runs in its own JVM as README's command runs it; the restart runs here.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DecimatedWorldTest {
	@BeforeAll
	static void emptyDatabaseAndGameDir() throws Exception {
		DecimatedServerStartTest.emptyDatabaseAndGameDir();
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
		for (String line : List.of("join Alex", "op Alex", "join Bob", "move Alex 0 64 0", "setblock 0 63 3 minecraft:stone", "look Alex 0.5 63.5 3.5",
				"as Alex lootchest place military", "give Alex minecraft:stone_sword", "move Alex 20 64 30", "as Alex place create yard 8 camp Yard", "wait 1",
				"as Alex soldiers yard 1", "as Alex soldiers yard dress", "as Alex soldiers yard on", "give Bob decimated:plate_carrier", "move Bob 5 64 5",
				"hurt Bob 100", "dadmin give Alex wooden_chair 1", "dadmin give Alex flare 1", "hold Alex 1", "move Alex 2 64 30",
				"rightclick Alex block 0 63 30 up", "hold Alex 2", "throw Alex 40 64 40", "wait 6")) first.write(line);
		Matcher hitbox = Pattern.compile("#(\\d+) minecraft:interaction").matcher(String.join("\n", first.send("near Alex 3", "minecraft:interaction")));
		assertTrue(hitbox.find());
		first.write("rightclick Alex entity #" + hitbox.group(1));
		first.write("near Alex 300");
		String near = String.join("\n", first.send("where Alex", "Alex is at"));
		for (String type : List.of("decimated:soldier", "decimated:corpse", "minecraft:armor_stand", "minecraft:villager")) assertTrue(near.contains(type), near);
		first.send("save-all", "Saved the game");
		first.process.destroyForcibly().waitFor(30, TimeUnit.SECONDS);

		DecimatedServerStartTest.start = new DecimatedServerStart();
		SoldierEntity soldier = all(SoldierEntity.class).stream().filter(s -> s.getPost().equals("place:yard")).findFirst().orElseThrow();
		assertEquals(List.of("soldier", true), List.of(soldier.getRole(), soldier.getGun().is(Items.STONE_SWORD)));
		CorpseEntity body = all(CorpseEntity.class).get(0);
		assertTrue(body.getPlate().is(GearContent.INSTANCE.getPLATE_CARRIER().get()));
		assertTrue(all(ArmorStand.class).isEmpty() && all(Villager.class).isEmpty());
		for (int i = 0; i < 1300; i++) DecimatedServerStartTest.start.tick();
		assertEquals(1, sql("SELECT count(*) FROM loot_chests"));
		assertTrue(DecimatedServerStartTest.start.server.overworld().getBlockState(new BlockPos(0, 64, 3)).is(Blocks.BARRIER));
	}

	@Test
	@Order(2)
	void armourLowersTheSameHit() {
		line("join Alex");
		line("join Bob");
		line("give Alex decimated:military_jacket");
		line("click Alex 36");
		line("click Alex 6");
		assertEquals(6, player("Alex").getArmorValue());
		line("hurt Alex 4 cactus");
		line("hurt Bob 4 cactus");
		assertEquals(16, player("Bob").getHealth());
		assertEquals(16.64f, player("Alex").getHealth(), 0.001f);
	}

	@Test
	@Order(3)
	void aDeathWithNoRoomForAGraveDropsTheInventory() {
		line("give Bob decimated:bandage 3");
		line("give Bob minecraft:stick 2");
		line("move Bob 0 320 0");
		line("hurt Bob 100 cactus");
		List<ItemStack> dropped = all(ItemEntity.class).stream().filter(e -> e.getY() > 319).map(ItemEntity::getItem).toList();
		assertEquals(2, dropped.size());
		assertTrue(player("Bob").getInventory().isEmpty());
		assertEquals(5, dropped.stream().mapToInt(ItemStack::getCount).sum());
	}

	@Test
	@Order(4)
	void aChestTableRollsTheEconomysContainerLoot() {
		line("setblock 3 64 3 minecraft:chest minecraft:chests/simple_dungeon");
		line("setblock 5 64 3 minecraft:chest minecraft:gameplay/fishing");
		line("move Alex 4 64 1");
		line("rightclick Alex block 3 64 3");
		assertTrue(GameItems.INSTANCE.isItem(player("Alex").containerMenu.getSlot(0).getItem(), "bandage"));
		assertEquals(2, player("Alex").containerMenu.getSlot(0).getItem().getCount());
		line("close Alex");
		line("rightclick Alex block 5 64 3");
		assertTrue(player("Alex").containerMenu.getSlot(0).getItem().isEmpty());
	}
}
