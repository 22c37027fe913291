package examples;

import java.util.Comparator;
import java.util.Locale;
import java.util.stream.StreamSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * The server start's lines for a player's hands and open menu, doing what the game does with the click and posting
 * NeoForge's events on the way: {@code rightclick <name>} (in the air), {@code rightclick <name> block <x> <y> <z> [face]},
 * {@code rightclick <name> entity <name|#id>}, {@code leftclick <name> <x> <y> <z> [face]}, {@code attack <name> <name|#id>},
 * {@code finish <name>} (done eating or drinking the held item), {@code throw <name> <x> <y> <z>} (it lands there),
 * {@code hold <name> <0-8|offhand>}, {@code sneak <name> on|off}, {@code sprint <name> on|off}, {@code look <name> <x> <y> <z>}, {@code near <name> [radius]} (the entities around: id, type, name, block),
 * {@code menu <name>},
 * {@code click <name> <slot> [right|shift]}, {@code close <name>}. An entity named by name is the nearest one of that name.
 */
final class DecimatedServerHands {
	static final String LINES = "rightclick <name> [block <x> <y> <z> [face] | entity <name|#id>] | leftclick <name> <x> <y> <z> [face]"
			+ " | attack <name> <name|#id> | finish <name> | throw <name> <x> <y> <z> | hold <name> <0-8|offhand> | sneak <name> on|off"
			+ " | sprint <name> on|off | look <name> <x> <y> <z> | near <name> [radius] | menu <name> | click <name> <slot> [right|shift] | close <name>";
	private final DecimatedServerStart start;
	private final MinecraftServer server;

	DecimatedServerHands(DecimatedServerStart start) {
		this.start = start;
		this.server = start.server;
	}

	void line(String verb, String rest) {
		// w[0] is always the player name. Runs of spaces count as one.
		String[] w = rest.split(" +");
		ServerPlayer player = server.getPlayerList().getPlayerByName(w[0]);
		if (player == null) {
			System.out.println("No player " + w[0] + " is online");
			return;
		}
		switch (verb) {
			case "rightclick" -> {
				if (w.length == 1) useItem(player);
				else if (w[1].equals("block")) useItemOn(player, pos(w, 2), w.length > 5 ? Direction.valueOf(w[5].toUpperCase(Locale.ROOT)) : Direction.UP);
				else if (w[1].equals("entity")) {
					// An entity name may hold spaces. Splitting into three keeps the rest of the
					// line whole, e.g. "rightclick p1 entity Iron Golem" gives "Iron Golem".
					Entity target = entity(player, rest.split(" +", 3)[2]);
					if (target != null && !NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target)).isCanceled()) {
						target.interact(player, InteractionHand.MAIN_HAND);
					}
				}
			}
			case "leftclick" -> {
				BlockPos pos = pos(w, 1);
				lookAt(player, Vec3.atCenterOf(pos));
				NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos,
						w.length > 4 ? Direction.valueOf(w[4].toUpperCase(Locale.ROOT)) : Direction.UP, PlayerInteractEvent.LeftClickBlock.Action.START));
			}
			case "attack" -> {
				// A limit of two keeps everything after the player name as one name.
				Entity target = entity(player, rest.split(" +", 2)[1]);
				if (target != null && !NeoForge.EVENT_BUS.post(new AttackEntityEvent(player, target)).isCanceled()) {
					ItemStack weapon = player.getMainHandItem();
					// The weapon wears by one only when the hit took, the target is a living
					// thing, and the item can wear at all.
					if (target.hurt(player.damageSources().playerAttack(player), (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE))
							&& target instanceof LivingEntity && weapon.getMaxDamage() > 0) {
						weapon.hurtAndBreak(1, player.serverLevel(), player, item -> { });
					}
				}
			}
			case "finish" -> {
				ItemStack held = player.getMainHandItem();
				ItemStack before = held.copy();
				// before is copied first because finishUsingItem may shrink held in place. The
				// event gets the stack as it was and the result, and whatever stack it ends with
				// goes into the hand, so a listener can replace it.
				var done = new LivingEntityUseItemEvent.Finish(player, before, 0, held.getItem().finishUsingItem(held, player.level(), player));
				player.setItemInHand(InteractionHand.MAIN_HAND, NeoForge.EVENT_BUS.post(done).getResultStack());
			}
			case "throw" -> throwTo(player, new Vec3(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3])));
			case "hold" -> {
				Inventory inv = player.getInventory();
				if (w[1].equals("offhand")) {
					ItemStack main = inv.getSelected();
					// Swaps the selected hotbar stack with the off hand stack.
					inv.items.set(inv.selected, inv.offhand.get(0));
					inv.offhand.set(0, main);
				} else {
					inv.selected = Integer.parseInt(w[1]);
				}
				System.out.println(w[0] + " holds " + describe(inv.getSelected()) + " (slot " + inv.selected + "), off hand " + describe(inv.offhand.get(0)));
			}
			case "sneak" -> player.setShiftKeyDown(w[1].equals("on"));
			case "sprint" -> player.setSprinting(w[1].equals("on"));
			case "look" -> lookAt(player, new Vec3(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3])));
			case "menu" -> showMenu(player);
			case "near" -> {
				// The radius defaults to 8 blocks and is compared squared: r = 8 admits distances
				// squared up to 64.
				double r = w.length > 1 ? Double.parseDouble(w[1]) : 8;
				for (Entity e : player.serverLevel().getAllEntities()) {
					if (e != player && !e.isRemoved() && e.distanceToSqr(player) <= r * r) {
						System.out.println("  #" + e.getId() + " " + e.getType() + " \"" + e.getName().getString() + "\" at "
								+ e.blockPosition().getX() + ", " + e.blockPosition().getY() + ", " + e.blockPosition().getZ());
					}
				}
			}
			case "click" -> {
				boolean shift = w.length > 2 && w[2].equals("shift");
				// Button 1 is a right click and 0 a left. "shift" makes it a quick move with the
				// left button. Only one of right or shift can be given.
				player.containerMenu.clicked(Integer.parseInt(w[1]), w.length > 2 && w[2].equals("right") ? 1 : 0,
						shift ? ClickType.QUICK_MOVE : ClickType.PICKUP, player);
				// Sends the changed slots to the client.
				player.containerMenu.broadcastChanges();
			}
			case "close" -> player.closeContainer();
			default -> throw new IllegalArgumentException(verb);
		}
	}

	/** A right-click in the air: NeoForge's event, then the item's own use (eating starts, a throwable flies). */
	private static void useItem(ServerPlayer player) {
		if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND)).isCanceled()) return;
		ItemStack held = player.getMainHandItem();
		ItemStack result = held.getItem().use(player.level(), player, InteractionHand.MAIN_HAND).getObject();
		// The hand is set only when use gives back another stack. The same stack was already
		// changed in place.
		if (result != held) player.setItemInHand(InteractionHand.MAIN_HAND, result);
	}

	/**
	 * A right-click on a block face: NeoForge's event; unless it was cancelled, the block's own use (a chest opens; not while
	 * sneaking with an item in hand), else a held block is placed against the face (the start's {@code placeblock} line),
	 * else the click goes on as one in the air.
	 */
	private void useItemOn(ServerPlayer player, BlockPos pos, Direction face) {
		Vec3 at = Vec3.atCenterOf(pos);
		lookAt(player, at);
		var hit = new BlockHitResult(at, face, pos, false);
		var click = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, hit);
		if (NeoForge.EVENT_BUS.post(click).isCanceled()) return;
		ItemStack held = player.getMainHandItem();
		// The block's own use runs unless the player sneaks with an item in hand. If it consumed
		// the action, nothing else happens.
		if ((!player.isShiftKeyDown() || held.isEmpty()) && player.serverLevel().getBlockState(pos).useWithoutItem(player.serverLevel(), player, click.getHitVec()).consumesAction()) return;
		if (!(held.getItem() instanceof BlockItem item)) {
			useItem(player);
			return;
		}
		var level = player.serverLevel();
		// A replaceable clicked block is itself the spot. Otherwise it is the neighbour on the
		// clicked face, e.g. face UP on 0 64 0 gives 0 65 0.
		BlockPos target = level.getBlockState(pos).canBeReplaced() ? pos : pos.relative(face);
		// An occupied spot means nothing is placed.
		if (!level.getBlockState(target).canBeReplaced()) return;
		start.act("placeblock", new String[] {player.getGameProfile().getName(), "" + target.getX(), "" + target.getY(), "" + target.getZ(),
				BuiltInRegistries.BLOCK.getKey(item.getBlock()).toString()});
	}

	/** Throws the held throwable; it lands at [at], on the living thing there if any, and NeoForge hears of the impact. */
	private void throwTo(ServerPlayer player, Vec3 at) {
		var level = player.serverLevel();
		useItem(player);
		ThrowableItemProjectile thrown = null;
		// The last of the player's live throwables the level lists is taken.
		for (Entity e : level.getAllEntities()) if (e instanceof ThrowableItemProjectile p && p.getOwner() == player && !p.isRemoved()) thrown = p;
		if (thrown == null) return;
		thrown.setPos(at.x, at.y, at.z);
		// A living thing other than the player within 0.5 of at is hit. Otherwise the hit is the
		// UP face of the block containing at.
		HitResult hit = level.getEntitiesOfClass(LivingEntity.class, new AABB(at.x, at.y, at.z, at.x, at.y, at.z).inflate(0.5), e -> e != player).stream()
				.findFirst().<HitResult>map(EntityHitResult::new).orElseGet(() -> new BlockHitResult(at, Direction.UP, BlockPos.containing(at), false));
		// The projectile is removed unless a listener cancels the impact.
		if (!NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(thrown, hit)).isCanceled()) thrown.discard();
	}

	/** Turns the player to face [at] from their eyes. */
	private static void lookAt(ServerPlayer player, Vec3 at) {
		Vec3 d = at.subtract(player.getEyePosition());
		// Yaw comes from the horizontal direction minus 90. For a target straight along +z,
		// atan2(1, 0) = 90, so yaw is 0.
		player.setYRot((float) Math.toDegrees(Math.atan2(d.z, d.x)) - 90f);
		// Pitch is negative when looking up. A rise equal to the horizontal distance gives -45.
		player.setXRot((float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z))));
	}

	/** The open menu's title (the one the client was sent) and each slot holding an item; the player's own slots too when no menu is open. */
	private static void showMenu(ServerPlayer player) {
		var menu = player.containerMenu;
		String title = player.getGameProfile().getName() + "'s inventory";
		// The last open-screen packet sent for the open menu's id gives the title. The player's
		// own inventory menu keeps the default.
		for (Object p : player.connection.sentPackets()) {
			if (p instanceof ClientboundOpenScreenPacket open && open.getContainerId() == menu.containerId && menu != player.inventoryMenu) title = open.getTitle().getString();
		}
		System.out.println("[" + player.getGameProfile().getName() + " menu] " + title);
		for (Slot slot : menu.slots) {
			// In another menu, the player's own inventory slots are left out.
			if (slot.hasItem() && (menu == player.inventoryMenu || !(slot.container instanceof Inventory))) {
				System.out.println("  slot " + slot.index + ": " + describe(slot.getItem()));
			}
		}
		if (!menu.getCarried().isEmpty()) System.out.println("  carried: " + describe(menu.getCarried()));
	}

	private static String describe(ItemStack stack) {
		if (stack.isEmpty()) return "nothing";
		StringBuilder out = new StringBuilder(stack.getCount() + " " + stack.getItem() + " \"" + stack.getHoverName().getString() + "\"");
		if (stack.isDamageableItem()) out.append(" (worn ").append(stack.getDamageValue()).append("/").append(stack.getMaxDamage()).append(")");
		var lore = stack.get(DataComponents.LORE);
		if (lore != null) lore.lines().forEach(line -> out.append(" | ").append(line.getString()));
		return out.toString();
	}

	/** The entity of that {@code #id}, or the nearest one to the player with that name (colour codes aside). */
	private Entity entity(ServerPlayer player, String which) {
		Entity found = null;
		// "#12" looks up id 12 in every level, and the first level holding it wins. Anything else
		// is a name, matched with § codes stripped and case ignored.
		if (which.matches("#\\d+")) {
			for (var level : server.getAllLevels()) if (found == null) found = level.getEntity(Integer.parseInt(which.substring(1)));
		} else {
			found = StreamSupport.stream(player.serverLevel().getAllEntities().spliterator(), false)
					.filter(e -> e != player && !e.isRemoved() && e.getName().getString().replaceAll("§.", "").equalsIgnoreCase(which))
					.min(Comparator.comparingDouble(e -> e.distanceToSqr(player))).orElse(null);
		}
		if (found == null) System.out.println("No entity " + which + " near " + player.getGameProfile().getName());
		return found;
	}

	private static BlockPos pos(String[] w, int from) {
		return new BlockPos(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
	}
}
