package examples;

import com.caoccao.javet.interop.loader.JavetLibLoader;
import com.mojang.authlib.GameProfile;

import com.vicmatskiv.pointblank.PointBlankMod;

import dev.decimated.Decimated;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.moddiscovery.ModInfo;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;

/**
 * Plays NeoForge and the dedicated server's console for Decimated in a game directory: constructs the mod with its mod
 * bus, fires the mod-bus and server events, ticks 20 times a second and runs console lines on the server thread.
 * One line a tick: a command (run as the console), {@code join <name>}, {@code quit <name>}, {@code op <name>}, {@code deop <name>},
 * {@code as <name> <command>}, {@code move <name> <x> <y> <z>} (the player walks there), {@code where <name>},
 * {@code wait <seconds>} (ticks on before the next line), {@code save-all}, {@code stop} (the world is saved in the game directory
 * and loaded at the next start), the lines where a player or the world acts
 * ({@link #act}) and the lines of a player's hands and open menu ({@link DecimatedServerHands}).
 */
public final class DecimatedServerStart {
	/** A log line as printed: {@code [thread] LEVEL logger - message}. */
	private static final Pattern PRINTED = Pattern.compile("\\[(.*?)] (TRACE|DEBUG|INFO|WARN|ERROR) (\\S+) - (.*)", Pattern.DOTALL);
	final MinecraftServer server;
	private final DecimatedServerHands hands;
	private final Map<ServerPlayer, Integer> packetsShown = new HashMap<>();
	final RegisterPayloadHandlersEvent payloads = new RegisterPayloadHandlersEvent();
	/** The game connections of the clients logged in (by player id), and the ones not logged in yet. */
	private final Map<UUID, GameConnection> clients = new HashMap<>();
	private final Queue<GameConnection> accepted = new ConcurrentLinkedQueue<>();
	private final List<GameConnection> connecting = new ArrayList<>();
	/** The player list each client was sent last. */
	private final Map<GameConnection, String> listSent = new HashMap<>();
	boolean running = true;

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: DecimatedServerStart <gameDir>");
			System.exit(2);
		}
		DecimatedMixins.weave(false);
		System.setProperty("fml.gameDir", args[0]);
		logTo(Path.of(args[0]));
		placeScriptEngine(Path.of(args[0]));
		var start = new DecimatedServerStart();
		start.listen(serverPort(Path.of(args[0])));
		console("stop", () -> start.running, start::line, start::tick);
	}

	/**
	 * The console: reads standard input on its own thread (its end is the line [last]) and, 20 times a second while
	 * [running], hands the next line to [line] and then runs [tick]; {@code wait <seconds>} holds the lines back that long.
	 */
	static void console(String last, BooleanSupplier running, Consumer<String> line, Runnable tick) throws Exception {
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread console = new Thread(() -> {
			try (var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
				for (String next; (next = in.readLine()) != null; ) lines.add(next);
			} catch (Exception ignored) {
			}
			// The end line also comes after a read error, so running out of input still stops the
			// server and saves the world.
			lines.add(last);
		}, "Console handler");
		console.setDaemon(true);
		console.start();
		long resumeAt = 0;
		while (running.getAsBoolean()) {
			long tickStart = System.currentTimeMillis();
			// Lines are taken only once the clock passes resumeAt, so during a wait the server
			// keeps ticking but reads nothing.
			String next = tickStart >= resumeAt ? lines.poll() : null;
			if (next != null && next.strip().startsWith("wait ")) {
				try {
					// Seconds become milliseconds from this tick's start. For example, "wait 1.5"
					// holds the lines for 1500 ms, which is about 30 ticks. Zero or a negative
					// number holds nothing.
					resumeAt = tickStart + (long) (Double.parseDouble(next.strip().substring(5)) * 1000);
				} catch (NumberFormatException e) {
					System.out.println("Can't do '" + next.strip() + "': " + e.getMessage());
				}
			} else if (next != null) {
				line.accept(next.strip());
			}
			// This is checked again so that the tick which read "stop" (which clears running) does
			// not tick the server afterwards.
			if (running.getAsBoolean()) tick.run();
			// The thread sleeps whatever is left of the 50 ms tick. A tick that ran longer starts
			// the next one at once, and missed ticks are not made up.
			Thread.sleep(Math.max(0, 50 - (System.currentTimeMillis() - tickStart)));
		}
	}

	DecimatedServerStart() throws Exception {
		// Decimated's own mod comes first, read from its resource. The jars in the mods folder
		// come after it.
		List<ModContainer> mods = new ArrayList<>(List.of(new ModContainer(modInfo(Decimated.class.getResource("/META-INF/neoforge.mods.toml")))));
		mods.addAll(modsIn(FMLPaths.MODSDIR.get()));
		ModList.of(mods);
		IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
		new PointBlankMod(modBus);
		new Decimated(modBus);
		// This is posted after both mods are constructed, so their payload handlers are
		// registered. The same event is kept as the payload registry for reading and sending.
		modBus.post(payloads);
		modBus.post(new EntityAttributeCreationEvent());
		NeoForge.EVENT_BUS.post(new PermissionGatherEvent.Nodes());
		server = new MinecraftServer(20);
		hands = new DecimatedServerHands(this);
		NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
		// Every level's data is read before ServerStartedEvent, and its blocks and entities are
		// read after it.
		for (ServerLevel level : server.getAllLevels()) level.loadLevelData(worldFile(level));
		server.overworld().updateChunksAndTracking();
		NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
		for (ServerLevel level : server.getAllLevels()) level.load(worldFile(level));
		System.out.println("Done! Lines: <command> | join <name> | quit <name> | kick <name> [reason] | op <name> | deop <name> | as <name> <command> | move <name> <x> <y> <z> [level] | where <name> | wait <seconds> | save-all | stop"
				+ " | reload | list | give <name> <item> [count] | drop <name> | setblock <x> <y> <z> <block> [loot table] | break <name> <x> <y> <z> | placeblock <name> <x> <y> <z> <block>"
				+ " | spawnmob <mob> <x> <y> <z> [baby] [egg] | hurt <name|#id> <amount> [<name>|#<id>|<damage type>] | respawn <name> | chat <name> <message> | time <ticks|day|night>"
				+ " | convert <#id> <mob> | piston <x> <y> <z> <facing> | fillbiome <x> <y> <z> <x> <y> <z> <biome> | gamemode <name> <mode> | "
				+ DecimatedServerHands.LINES);
	}

	/**
	 * Writes the log (printed on standard error) also to {@code <gameDir>/logs/latest.log}, a new file each start, in the
	 * server's format {@code [HH:mm:ss] [thread/LEVEL] [logger]: message}, as the server does.
	 */
	static void logTo(Path gameDir) throws IOException {
		Files.createDirectories(gameDir.resolve("logs"));
		// The default open options truncate the file, so each start begins an empty log.
		var file = new PrintStream(Files.newOutputStream(gameDir.resolve("logs/latest.log")), true, StandardCharsets.UTF_8);
		var time = DateTimeFormatter.ofPattern("HH:mm:ss");
		System.setErr(new PrintStream(System.err, true) {
			@Override public void println(String line) {
				super.println(line);
				Matcher m = PRINTED.matcher(line);
				// Lines that do not match are written as they are. For example, "[main] INFO
				// dev.decimated.Decimated - Ready" becomes "[12:00:01] [main/INFO] [Decimated]:
				// Ready", because the logger is cut after its last dot.
				file.println(!m.matches() ? line : "[" + LocalTime.now().format(time) + "] [" + m.group(1) + "/" + m.group(2) + "] ["
						+ m.group(3).substring(m.group(3).lastIndexOf('.') + 1) + "]: " + m.group(4));
			}

			// Objects go through the String overload so they are reformatted too. Other print
			// methods only reach standard error.
			@Override public void println(Object line) { println(String.valueOf(line)); }
		});
	}

	/**
	 * Leaves the script engine where Decimated's {@code NativeLoader} looks for it, as a server's install would, so it is
	 * not downloaded: Javet's served Linux x86_64 library under its own name (the one Javet loads), and under the name
	 * of the 6.0.3 library NativeLoader pins (not served) a link to it. Other machines have none.
	 */
	static void placeScriptEngine(Path gameDir) throws Exception {
		placeScriptEngineIn(gameDir.resolve("decimated/natives"));
	}

	/** The same in the folder [natives] a NativeLoader is handed (the client's is {@code config/decimated/natives}). */
	static void placeScriptEngineIn(Path natives) throws Exception {
		String served = "libjavet-node-linux-x86_64.v." + JavetLibLoader.LIB_VERSION + ".so";
		Path dir = natives.resolve("6.0.3");
		try (var lib = DecimatedServerStart.class.getResourceAsStream("/" + served)) {
			// Nothing is placed unless the library is on the classpath and the machine reports
			// Linux and amd64.
			if (lib == null || !System.getProperty("os.name").equals("Linux") || !System.getProperty("os.arch").equals("amd64")) return;
			Files.createDirectories(dir);
			if (!Files.exists(dir.resolve(served))) Files.copy(lib, dir.resolve(served));
		}
		Path pinned = dir.resolve("libjavet-node-linux-x86_64.v.6.0.3.so");
		// The target is relative, so the link points at the copied library in the same folder. An
		// existing file or link is kept.
		if (!Files.exists(pinned)) Files.createSymbolicLink(pinned, Path.of(served));
	}

	/** The mods of the jars in [dir] with a neoforge.mods.toml, as the loader finds them (none without the folder). */
	static List<ModContainer> modsIn(Path dir) throws Exception {
		List<ModContainer> mods = new ArrayList<>();
		if (Files.isDirectory(dir)) try (var jars = Files.list(dir)) {
			// The jars are sorted so the mod order is the same on every run.
			for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
				try (var zip = new ZipFile(jar.toFile())) {
					if (zip.getEntry("META-INF/neoforge.mods.toml") == null) continue;
				}
				mods.add(new ModContainer(modInfo(new URL("jar:" + jar.toUri() + "!/META-INF/neoforge.mods.toml"), jar)));
			}
		}
		return mods;
	}

	/** The mod of a mods.toml: the file's keys (licence) and its [[mods]] entry's (modId, displayName, version). */
	static ModInfo modInfo(URL toml) throws Exception {
		return modInfo(toml, Path.of("."));
	}

	/** The same, loaded from [file]. */
	static ModInfo modInfo(URL toml, Path file) throws Exception {
		Map<String, String> keys = new HashMap<>();
		boolean wanted = true;
		// Keys before the first section are read too, because wanted starts as true. Any section
		// other than [[mods]] is skipped. The value is whatever follows the first '=', with quotes
		// removed, so version = "1.2" gives 1.2. A later key with the same name overwrites an
		// earlier one.
		for (String line : new String(toml.openStream().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
			line = line.strip();
			if (line.startsWith("[")) wanted = line.equals("[[mods]]");
			else if (wanted && line.contains("=")) keys.put(line.substring(0, line.indexOf('=')).strip(), line.substring(line.indexOf('=') + 1).strip().replace("\"", ""));
		}
		return new ModInfo(keys.get("modId"), keys.get("displayName"), keys.getOrDefault("description", ""), keys.get("version"), null,
				keys.get("license"), Map.of(), file);
	}

	/** Where a level's blocks and entities are kept between starts: {@code <gameDir>/world/<dimension>.dat}. */
	private static Path worldFile(ServerLevel level) {
		// The dimension's namespace is left out. For example, minecraft:the_nether is kept in
		// world/the_nether.dat.
		return FMLPaths.GAMEDIR.get().resolve("world/" + level.dimension().location().getPath() + ".dat");
	}

	/** Saves every level into its {@link #worldFile} and each player online, as the game saves its world on {@code save-all} and when it stops. */
	private void saveWorld() {
		try {
			for (ServerLevel level : server.getAllLevels()) level.save(worldFile(level));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server.getPlayerList().getPlayers().forEach(DecimatedServerStart::savePlayer);
	}

	/** Where a player's own data is kept between logins and starts: {@code <gameDir>/world/playerdata/<uuid>.dat}. */
	private static Path playerFile(UUID id) {
		return FMLPaths.GAMEDIR.get().resolve("world/playerdata/" + id + ".dat");
	}

	/** Saves [player] (place, level, inventory, attachments, health) into its {@link #playerFile}. */
	private static void savePlayer(ServerPlayer player) {
		try {
			NbtIo.write(player.saveWithoutId(new CompoundTag()), playerFile(player.getUUID()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** server.properties' server-port in [gameDir] (25565 when not set), as a dedicated server reads it. */
	static int serverPort(Path gameDir) throws IOException {
		Properties properties = new Properties();
		if (Files.exists(gameDir.resolve("server.properties"))) try (var in = Files.newInputStream(gameDir.resolve("server.properties"))) {
			properties.load(in);
		}
		// A value that is not an integer throws here, and so stops the start.
		return Integer.parseInt(properties.getProperty("server-port", "25565"));
	}

	/** Takes the clients' game connections on [port] of this machine, on a thread of its own. */
	void listen(int port) {
		ServerSocket socket;
		try {
			// The socket is bound to the loopback address only, so only this machine can connect.
			// If binding fails, the server runs without game connections.
			socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			System.out.println("**** FAILED TO BIND TO PORT! " + port + ": " + e.getMessage());
			return;
		}
		System.out.println("Starting Minecraft server on localhost:" + port);
		Thread listener = new Thread(() -> {
			try {
				while (true) accepted.add(new GameConnection(socket.accept()));
			} catch (IOException ignored) {
			}
		}, "Server connections");
		listener.setDaemon(true);
		listener.start();
	}

	/**
	 * What the clients sent since the last tick: a status request of the server list (answered with the MOTD, the
	 * players online and the most), a login (the player joins as by the join line), then from a player a payload (to its
	 * registered handler, the player in the context), chat, a command, a click in the open menu, its close, a keep-alive's answer;
	 * a connection that closed logs its player out.
	 */
	void connections() {
		// The listener thread fills accepted. connecting is only touched on the server thread.
		for (GameConnection client; (client = accepted.poll()) != null; ) connecting.add(client);
		// The loop works on a copy because clients are removed from connecting inside it. Only a
		// client's first frame is read here, and any kind other than status or login drops the
		// client without an answer.
		for (GameConnection client : List.copyOf(connecting)) {
			var frame = client.received.poll();
			// A client that has sent nothing stays waiting. A client that closed without sending
			// anything is dropped.
			if (frame == null && !client.closed) continue;
			connecting.remove(client);
			if (frame == null) continue;
			String kind = frame.readUtf();
			if (kind.equals("status")) {
				client.send("status", buf -> {
					buf.writeUtf(server.getMotd());
					buf.writeVarInt(server.getPlayerCount());
					buf.writeVarInt(server.getMaxPlayers());
				});
			} else if (kind.equals("login")) {
				String name = frame.readUtf();
				Map<String, String> theirs = new HashMap<>();
				for (int i = frame.readVarInt(); i > 0; i--) theirs.put(frame.readUtf(), frame.readUtf());
				// Every mod on the server must be on the client at exactly the same version. Mods
				// that only the client has are ignored. For example, a client sending
				// decimated=1.0 to a server running 1.1 is refused.
				List<String> missing = ModList.get().getMods().stream().filter(mod -> !mod.getVersion().equals(theirs.get(mod.getModId())))
						.map(mod -> mod.getDisplayName() + " " + mod.getVersion()).toList();
				String refused = server.getPlayerList().getPlayerByName(name) != null ? "You are already logged in as " + name
						: !missing.isEmpty() ? "This server needs mods you don't have: " + String.join(", ", missing) : null;
				if (refused != null) {
					System.out.println("Refused " + name + ": " + refused);
					client.send("disconnect", buf -> buf.writeUtf(refused));
					// A refused client is in neither connecting nor clients, so no later frame of
					// it is read.
					continue;
				}
				join(name, client);
			}
		}
		// The loop works on a copy, since quit removes players from the list.
		for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
			GameConnection client = clients.get(player.getUUID());
			if (client == null) continue;
			for (RegistryFriendlyByteBuf frame; (frame = client.received.poll()) != null; ) {
				String name = player.getGameProfile().getName();
				switch (frame.readUtf()) {
					// enqueueWork queues the work on the server thread. The future it returns is
					// already complete, not completed when the work runs.
					case "payload" -> GameConnection.handle(payloads, GameConnection.payload(payloads, frame), true, new IPayloadContext() {
						@Override public CompletableFuture<Void> enqueueWork(Runnable work) {
							server.execute(work);
							return CompletableFuture.completedFuture(null);
						}

						@Override public Player player() { return player; }
					});
					case "chat" -> act("chat", (name + " " + frame.readUtf()).split(" "));
					case "command" -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), frame.readUtf());
					case "click" -> {
						int slot = frame.readVarInt(), button = frame.readVarInt();
						hands.line("click", name + " " + slot + (button == 1 ? " right" : ""));
						client.send("slots", buf -> slots(buf, player));
					}
					case "close" -> {
						if (player.containerMenu != player.inventoryMenu) hands.line("close", name);
					}
					// The client echoes the nanoTime sent in the keep-alive. For example, sent at
					// 5_000_000_000 and received back at 5_080_000_000 gives a latency of 80 ms.
					case "keepalive" -> player.connection.setLatency((int) ((System.nanoTime() - frame.readLong()) / 1_000_000));
				}
			}
			// The quit comes after the frames are drained, so a closing client's last frames are
			// still handled.
			if (client.closed) quit(player, "Disconnected");
			else if (server.getTickCount() % 20 == 0) client.send("keepalive", buf -> buf.writeLong(System.nanoTime()));
		}
	}

	/** The open menu's own slots (not the player's inventory): how many, then each stack. */
	private static void slots(RegistryFriendlyByteBuf buf, ServerPlayer player) {
		// Containers that are an Inventory belong to the player, so only the menu's own slots are
		// left.
		List<ItemStack> items = player.containerMenu.slots.stream().filter(slot -> !(slot.container instanceof Inventory)).map(Slot::getItem).toList();
		buf.writeVarInt(items.size());
		// The optional codec also writes empty stacks, so each stack keeps its slot's index.
		for (ItemStack item : items) ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, item);
	}

	void tick() {
		// The order within a tick: first the clients' frames, then the server tick and its Post
		// event, and last the packets flushed to the clients. This means what a frame caused
		// reaches its client in the same tick.
		connections();
		server.tickServer(() -> true);
		NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, server));
		showPackets();
	}

	/** One console line; a line with a mistake (a bad number, a missing word) is answered and the next one read. */
	void line(String line) {
		try {
			run(line);
		} catch (IllegalArgumentException | IndexOutOfBoundsException e) {
			System.out.println("Can't do '" + line + "': " + e.getMessage());
		}
	}

	private void run(String line) {
		if (line.isEmpty()) return;
		String[] words = line.split(" ", 2);
		String rest = words.length > 1 ? words[1].strip() : "";
		switch (words[0]) {
			case "stop" -> {
				System.out.println("Stopping the server");
				// ServerStoppingEvent is posted before the save, so whatever its handlers change
				// is saved.
				NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
				saveWorld();
				running = false;
			}
			case "save-all" -> {
				saveWorld();
				System.out.println("Saved the game");
			}
			case "join" -> join(rest, null);
			case "quit", "kick", "op", "deop", "as", "move", "where" -> {
				String name = rest.split(" ", 2)[0];
				ServerPlayer player = server.getPlayerList().getPlayerByName(name);
				if (player == null) {
					System.out.println("No player " + name + " is online");
				} else if (words[0].equals("quit")) {
					quit(player, "Disconnected");
				} else if (words[0].equals("kick")) {
					String reason = rest.substring(name.length()).strip();
					quit(player, reason.isEmpty() ? "Kicked by an operator" : reason);
					System.out.println("Kicked " + name + ": " + (reason.isEmpty() ? "Kicked by an operator" : reason));
				} else if (words[0].equals("move")) {
					String[] xyz = rest.substring(name.length()).strip().split(" ");
					// An optional fourth word names the level, for example minecraft:the_nether.
					// Without it the player stays in their current level.
					ServerLevel to = xyz.length > 3 ? server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(xyz[3]))) : player.serverLevel();
					if (to == null) System.out.println("Unknown level " + xyz[3]);
					else player.teleportTo(to, Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2]), Set.of(), player.getYRot(), player.getXRot());
				} else if (words[0].equals("where")) {
					System.out.println(name + " is at " + player.blockPosition().getX() + ", " + player.blockPosition().getY() + ", " + player.blockPosition().getZ() + " in " + player.level().dimension().location()
							+ (player.getForcedPose() != null ? ", forced pose " + player.getForcedPose() : ""));
				} else if (words[0].equals("op")) {
					server.getPlayerList().op(player.getGameProfile());
					System.out.println("Made " + name + " a server operator");
				} else if (words[0].equals("deop")) {
					server.getPlayerList().deop(player.getGameProfile());
					System.out.println("Made " + name + " no longer a server operator");
				} else {
					String command = rest.substring(name.length()).strip();
					server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
				}
			}
			case "reload" -> {
				System.out.println("Reloading!");
				server.reloadResources();
				// Packets sent during the reload reach the clients now, without waiting for the
				// next tick.
				showPackets();
			}
			case "list" -> {
				var text = Component.literal("There are " + server.getPlayerCount() + " of a max of " + server.getMaxPlayers() + " players online: ");
				String comma = "";
				for (ServerPlayer player : server.getPlayerList().getPlayers()) {
					text.append(comma).append(player.getDisplayName());
					comma = ", ";
				}
				server.sendSystemMessage(text);
			}
			case "give", "drop", "setblock", "break", "placeblock", "spawnmob", "hurt", "respawn", "chat", "time", "convert", "piston", "fillbiome", "gamemode" -> act(words[0], rest.split(" "));
			case "rightclick", "leftclick", "attack", "finish", "throw", "hold", "sneak", "sprint", "look", "near", "menu", "click", "close" -> hands.line(words[0], rest);
			// Any other line runs as a command with the console's source.
			default -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
		}
	}

	/**
	 * [name] logs in, over the game connection [client] (null: a stand-in player of the console): as saved when they last
	 * left, in the level they were in, or new at the spawn.
	 */
	void join(String name, GameConnection client) {
		// This is the name-based (MD5) UUID of "OfflinePlayer:<name>". The same name always gets
		// the same id, and so the same playerdata file across starts.
		var profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
		CompoundTag saved;
		try {
			saved = NbtIo.read(playerFile(profile.getId()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// A player with no saved data, or whose saved dimension is not loaded, starts in the
		// overworld.
		ServerLevel level = saved == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(saved.getString("Dimension"))));
		var player = new ServerPlayer(server, level != null ? level : server.overworld(), profile);
		if (saved != null) player.load(saved);
		// The client is registered only once the player is placed. The login answer carries the
		// player's entity id.
		server.getPlayerList().placeNewPlayer(player);
		if (client != null) {
			clients.put(player.getUUID(), client);
			client.send("login", buf -> buf.writeVarInt(player.getId()));
		}
		System.out.println(name + " joined the game");
		NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
		// The packets sent on joining are flushed at once.
		showPackets();
	}

	/** [player] logs out; a client connected is told [reason] and its connection closes. */
	void quit(ServerPlayer player, String reason) {
		// The logged-out event is posted while the player is still in the player list. The player
		// is saved after being removed.
		NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
		server.getPlayerList().remove(player);
		savePlayer(player);
		packetsShown.remove(player);
		GameConnection client = clients.remove(player.getUUID());
		if (client != null) {
			listSent.remove(client);
			// The client is told the reason before its connection is closed.
			client.send("disconnect", buf -> buf.writeUtf(reason));
			client.close();
		}
		System.out.println(player.getGameProfile().getName() + " left the game");
	}

	/**
	 * The lines where a player or the world acts: the stand-in world changes as the game's would and the host's event
	 * is posted. {@code give <name> <item> [count]}, {@code drop <name>} (the held stack), {@code setblock <x> <y> <z> <block> [loot table]}
	 * (a chest's table is rolled when it is first opened), {@code break <name> <x> <y> <z>},
	 * {@code placeblock <name> <x> <y> <z> <block>}, {@code spawnmob <mob> <x> <y> <z> [baby]}, {@code hurt <name|#id> <amount>
	 * [<name>|#<id>|<damage type>]}, {@code respawn <name>}, {@code chat <name> <message>}, {@code time <ticks|day|night>}.
	 */
	void act(String verb, String[] args) {
		// Every verb except time acts in the overworld, whatever level the player is in.
		ServerLevel level = server.overworld();
		switch (verb) {
			case "time" -> {
				// day sets 1000 and night sets 13000. Anything else is read as a number of ticks.
				long time = switch (args[0]) { case "day" -> 1000; case "night" -> 13000; default -> Long.parseLong(args[0]); };
				for (ServerLevel each : server.getAllLevels()) each.setDayTime(time);
				System.out.println("Set the time to " + time);
			}
			case "setblock" -> {
				BlockPos pos = pos(args, 0);
				level.setBlockAndUpdate(pos, BuiltInRegistries.BLOCK.get(ResourceLocation.parse(args[3])).defaultBlockState());
				// Only a chest's block entity takes a loot table. For any other block the table is
				// reported and ignored.
				if (args.length > 4 && level.getBlockEntity(pos) instanceof ChestBlockEntity chest) chest.setLootTable(ResourceLocation.parse(args[4]));
				else if (args.length > 4) System.out.println("A " + args[3] + " has no loot table");
				System.out.println("Changed the block at " + at(pos));
			}
			case "spawnmob" -> {
				EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(args[0]));
				if (type == null) {
					System.out.println("Unknown entity " + args[0]);
					return;
				}
				Entity entity = type.create(level);
				BlockPos pos = pos(args, 1);
				// The +0.5 centres the entity on the block.
				entity.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
				// The words after the coordinates can come in any order.
				List<String> extra = List.of(args).subList(Math.min(4, args.length), args.length);
				if (extra.contains("baby") && entity instanceof Zombie zombie) zombie.setBaby(true);
				if (entity instanceof Mob mob) {
					DifficultyInstance difficulty = level.getCurrentDifficultyAt(pos);
					MobSpawnType spawnType = extra.contains("egg") ? MobSpawnType.SPAWN_EGG : MobSpawnType.NATURAL;
					var spawn = NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(mob, level, mob.getX(), mob.getY(), mob.getZ(), difficulty, spawnType, null));
					// The mob is finalised only when the spawn is not cancelled, and with the
					// spawn data the handlers left.
					if (!spawn.isSpawnCancelled()) mob.finalizeSpawn(level, difficulty, spawnType, spawn.getSpawnData());
					if (spawn.isSpawnCancelled()) {
						System.out.println("The " + args[0] + " didn't spawn at " + at(pos));
						return;
					}
				}
				System.out.println(level.addFreshEntity(entity) ? "Spawned " + describe(entity) : "The " + args[0] + " didn't join the level at " + at(pos));
			}
			case "convert" -> {
				EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(args[1]));
				if (!(entity(args[0]) instanceof Mob mob)) return;
				if (type == null || !(type.create(level) instanceof Mob converted)) {
					System.out.println("Unknown mob " + args[1]);
				} else if (NeoForge.EVENT_BUS.post(new LivingConversionEvent.Pre(mob, (EntityType<? extends LivingEntity>) type)).isCanceled()) {
					System.out.println(describe(mob) + " didn't convert into " + args[1]);
				} else {
					// Only the position, rotation and custom name carry over to the new mob. The
					// old mob is discarded before the new one joins.
					converted.moveTo(mob.getX(), mob.getY(), mob.getZ(), mob.getYRot(), mob.getXRot());
					if (mob.hasCustomName()) converted.setCustomName(mob.getCustomName());
					mob.discard();
					System.out.println(level.addFreshEntity(converted) ? "It became " + describe(converted) : "The " + args[1] + " didn't join the level");
				}
			}
			case "piston" -> {
				BlockPos pos = pos(args, 0);
				Direction facing = Stream.of(Direction.values()).filter(d -> d.name().equalsIgnoreCase(args[3])).findFirst().orElse(null);
				if (facing == null) {
					System.out.println("Unknown facing " + args[3]);
					return;
				}
				var push = new PistonEvent.Pre(level, pos, facing, PistonEvent.PistonMoveType.EXTEND);
				var blocks = push.getStructureHelper();
				// resolve runs only when the event was not cancelled. It is false when the blocks
				// cannot be pushed.
				if (NeoForge.EVENT_BUS.post(push).isCanceled() || !blocks.resolve()) {
					System.out.println("The piston at " + at(pos) + " didn't move");
					return;
				}
				for (BlockPos gone : blocks.getToDestroy()) level.removeBlock(gone, false);
				List<BlockState> moved = blocks.getToPush().stream().map(level::getBlockState).toList();
				for (BlockPos from : blocks.getToPush()) level.removeBlock(from, false);
				// Each pushed block lands one step along the facing. The states are read before
				// any block is removed, because the blocks overlap their targets: with a row at x
				// and x+1 pushed east, x moves onto x+1 while x+1 moves to x+2. Setting them in
				// place one at a time would overwrite a block that has not moved yet.
				for (int i = 0; i < moved.size(); i++) level.setBlockAndUpdate(blocks.getToPush().get(i).relative(facing), moved.get(i));
				System.out.println("The piston at " + at(pos) + " pushed " + moved.size() + " block(s)" + (blocks.getToDestroy().isEmpty() ? "" : ", broke " + blocks.getToDestroy().size()));
			}
			case "fillbiome" -> {
				BlockPos from = pos(args, 0), to = pos(args, 3);
				level.fillBiome(from, to, new Holder.Reference<>(ResourceKey.create(Registries.BIOME, ResourceLocation.parse(args[6])), new Biome()));
				System.out.println("Set the biome between " + at(from) + " and " + at(to) + " to " + args[6]);
			}
			case "hurt" -> {
				if (!(entity(args[0]) instanceof LivingEntity target)) return;
				DamageSources sources = level.damageSources();
				// The third word is an attacker given as #id or a player name. Anything else,
				// including a name that is not online, is taken as a DamageSources method, such as
				// fall.
				Entity by = args.length < 3 ? null : args[2].startsWith("#") ? entity(args[2]) : server.getPlayerList().getPlayerByName(args[2]);
				// An unknown #id has already been reported by entity, so nothing more happens.
				if (by == null && args.length > 2 && args[2].startsWith("#")) return;
				DamageSource source;
				try {
					// Player is tested first, since a player is also a LivingEntity.
					source = by instanceof Player player ? sources.playerAttack(player) : by instanceof LivingEntity mob ? sources.mobAttack(mob)
							: (DamageSource) DamageSources.class.getMethod(args.length > 2 ? args[2] : "generic").invoke(sources);
				} catch (ReflectiveOperationException e) {
					System.out.println("Unknown damage type " + args[2]);
					return;
				}
				boolean hurt = target.hurt(source, Float.parseFloat(args[1]));
				String name = target.getName().getString();
				if (target.isDeadOrDying()) System.out.println(name + " died (" + source.getMsgId() + (source.getEntity() != null ? " by " + source.getEntity().getName().getString() : "") + ")");
				else System.out.println(hurt ? name + " took " + args[1] + " damage, health " + target.getHealth() : name + " took no damage");
			}
			default -> {
				ServerPlayer player = server.getPlayerList().getPlayerByName(args[0]);
				if (player == null) {
					System.out.println("No player " + args[0] + " is online");
					return;
				}
				switch (verb) {
					case "gamemode" -> {
						GameType mode = Stream.of(GameType.values()).filter(m -> m.getName().equals(args[1])).findFirst().orElse(null);
						if (mode == null) System.out.println("Unknown game mode " + args[1]);
						else if (player.setGameMode(mode)) System.out.println("Set " + args[0] + "'s game mode to " + args[1]);
					}
					case "give" -> {
						Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(args[1]));
						if (item == Items.AIR) {
							System.out.println("Unknown item " + args[1]);
							return;
						}
						ItemStack stack = new ItemStack(item, args.length > 2 ? Integer.parseInt(args[2]) : 1);
						// The message is built before the add, because the add can take items out
						// of the stack. Whatever does not fit is dropped.
						System.out.println("Gave " + stack.getCount() + " [" + stack.getHoverName().getString() + "] to " + args[0]);
						if (!player.getInventory().add(stack)) player.drop(stack, false);
					}
					case "drop" -> {
						// The whole selected stack is removed.
						ItemStack held = player.getInventory().removeItem(player.getInventory().selected, player.getMainHandItem().getCount());
						// The dropped item's id is printed so later lines can name it as #id.
						if (!held.isEmpty()) System.out.println(args[0] + " dropped " + held.getCount() + " [" + held.getHoverName().getString() + "] as #" + player.drop(held, true).getId());
					}
					case "break" -> {
						BlockPos pos = pos(args, 1);
						BlockState state = level.getBlockState(pos);
						if (state.isAir() || NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) {
							System.out.println(args[0] + " couldn't break the block at " + at(pos));
						} else {
							level.removeBlock(pos, false);
							System.out.println(args[0] + " broke " + BuiltInRegistries.BLOCK.getKey(state.getBlock()) + " at " + at(pos));
						}
					}
					case "placeblock" -> {
						BlockPos pos = pos(args, 1);
						BlockState before = level.getBlockState(pos), placed = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(args[4])).defaultBlockState();
						// The block is placed before the event so handlers see it. It is set back
						// to the old state if the event is cancelled.
						level.setBlockAndUpdate(pos, placed);
						if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, placed, level.getBlockState(pos.below()), player)).isCanceled()) {
							level.setBlockAndUpdate(pos, before);
							System.out.println(args[0] + " couldn't place " + args[4] + " at " + at(pos));
						} else {
							// One item is used up only if the main hand holds this block's item.
							// Placing does not require holding it.
							if (player.getMainHandItem().getItem() instanceof BlockItem item && item.getBlock() == placed.getBlock()) player.getMainHandItem().shrink(1);
							System.out.println(args[0] + " placed " + args[4] + " at " + at(pos));
						}
					}
					case "respawn" -> {
						ServerPlayer respawned = server.getPlayerList().respawn(player, false);
						// respawn returns a new player object, so the old one's packet count is
						// dropped.
						packetsShown.remove(player);
						System.out.println(args[0] + " respawned at " + at(respawned.blockPosition()) + ", health " + respawned.getHealth());
					}
					case "chat" -> {
						String text = String.join(" ", List.of(args).subList(1, args.length));
						var chat = NeoForge.EVENT_BUS.post(new ServerChatEvent(player, text, Component.literal(text)));
						// The message is taken from the event, so handlers can change it. It is
						// broadcast as <name> text.
						if (!chat.isCanceled()) server.getPlayerList().broadcastSystemMessage(Component.literal("<").append(player.getDisplayName()).append("> ").append(chat.getMessage()), false);
					}
				}
				// Only the player verbs flush packets here. The other verbs leave them for the
				// next tick.
				showPackets();
			}
		}
	}

	private BlockPos pos(String[] args, int from) {
		// containing rounds down, so -0.5 gives -1.
		return BlockPos.containing(Double.parseDouble(args[from]), Double.parseDouble(args[from + 1]), Double.parseDouble(args[from + 2]));
	}

	private static String at(BlockPos pos) { return pos.getX() + ", " + pos.getY() + ", " + pos.getZ(); }

	/** A player by name or another entity of the overworld by {@code #id}. */
	private Entity entity(String name) {
		// An #id is looked up in the overworld only.
		Entity entity = name.startsWith("#") ? server.overworld().getEntity(Integer.parseInt(name.substring(1))) : server.getPlayerList().getPlayerByName(name);
		if (entity == null) System.out.println("No entity " + name);
		return entity;
	}

	private static String describe(Entity entity) {
		StringBuilder text = new StringBuilder(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()) + " #" + entity.getId() + " at " + at(entity.blockPosition()));
		if (entity instanceof LivingEntity living && living.isBaby()) text.append(", a baby");
		if (entity.hasCustomName()) text.append(", named ").append(entity.getCustomName().getString());
		if (entity instanceof LivingEntity living) for (EquipmentSlot slot : EquipmentSlot.values()) {
			if (!living.getItemBySlot(slot).isEmpty()) text.append(", ").append(slot.getName()).append(": ").append(BuiltInRegistries.ITEM.getKey(living.getItemBySlot(slot).getItem()));
		}
		return text.toString();
	}

	/**
	 * Prints the payloads sent to each player since the last time (particles counted by type) and sends them, the system messages, the menus opened
	 * (title and slots) and a changed player list (name, id, latency, game mode) to the player's client.
	 */
	private void showPackets() {
		StringBuilder list = new StringBuilder();
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			list.append(player.getGameProfile().getName()).append(' ').append(player.getUUID()).append(' ').append(player.connection.latency())
					.append(' ').append(player.gameMode.getGameModeForPlayer().getName()).append('\n');
		}
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			GameConnection client = clients.get(player.getUUID());
			List<Object> sent = player.connection.sentPackets();
			Map<String, Integer> particles = new TreeMap<>();
			// Only the packets sent since the last call are handled. packetsShown keeps each
			// player's count of the packets already handled.
			for (int i = packetsShown.getOrDefault(player, 0); i < sent.size(); i++) {
				Object packet = sent.get(i);
				// Particle packets are only counted per type for the printout. They are never sent
				// to a client.
				if (packet instanceof ClientboundLevelParticlesPacket shown) {
					particles.merge(BuiltInRegistries.PARTICLE_TYPE.getKey(shown.particle().getType()).toString(), shown.count(), Integer::sum);
					continue;
				}
				// System messages are not printed, but they are still sent to the client. Packet
				// kinds other than payloads, system messages and menus are only printed.
				if (!(packet instanceof ClientboundSystemChatPacket)) System.out.println("[" + player.getGameProfile().getName() + " packet] " + packet);
				if (client == null) continue;
				if (packet instanceof CustomPacketPayload payload) client.send(payloads, payload);
				else if (packet instanceof ClientboundSystemChatPacket message) client.send("system", buf -> {
					buf.writeUtf(message.content().getString());
					buf.writeBoolean(message.overlay());
				});
				else if (packet instanceof ClientboundOpenScreenPacket open) client.send("menu", buf -> {
					buf.writeVarInt(open.getContainerId());
					buf.writeUtf(open.getTitle().getString());
					slots(buf, player);
				});
			}
			particles.forEach((type, count) -> System.out.println("[" + player.getGameProfile().getName() + " packet] " + count + " " + type + " particles"));
			packetsShown.put(player, sent.size());
			// The player list is sent only when it differs from the last list this client
			// received.
			if (client != null && !list.toString().equals(listSent.get(client))) {
				listSent.put(client, list.toString());
				client.send("players", buf -> buf.writeUtf(list.toString()));
			}
		}
	}
}
