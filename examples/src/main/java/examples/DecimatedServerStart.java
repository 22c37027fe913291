package examples;

import com.caoccao.javet.interop.loader.JavetLibLoader;
import com.mojang.authlib.GameProfile;

import dev.decimated.Decimated;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.moddiscovery.ModInfo;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;

/**
 * Plays NeoForge and the dedicated server's console for Decimated in a game directory: constructs the mod with its mod
 * bus, fires the mod-bus and server events, ticks 20 times a second and runs console lines on the server thread.
 * One line a tick: a command (run as the console), {@code join <name>}, {@code quit <name>}, {@code op <name>},
 * {@code as <name> <command>}, {@code move <name> <x> <y> <z>} (the player walks there), {@code where <name>},
 * {@code wait <seconds>} (ticks on before the next line), {@code stop}; and the lines of a player's hands and open menu
 * ({@link DecimatedServerHands}).
 */
public final class DecimatedServerStart {
	final MinecraftServer server;
	private final DecimatedServerHands hands;
	private final Map<ServerPlayer, Integer> packetsShown = new HashMap<>();
	boolean running = true;

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: DecimatedServerStart <gameDir>");
			System.exit(2);
		}
		DecimatedMixins.weave(false);
		System.setProperty("fml.gameDir", args[0]);
		placeScriptEngine(Path.of(args[0]));
		var start = new DecimatedServerStart();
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
			lines.add(last);
		}, "Console handler");
		console.setDaemon(true);
		console.start();
		long resumeAt = 0;
		while (running.getAsBoolean()) {
			long tickStart = System.currentTimeMillis();
			String next = tickStart >= resumeAt ? lines.poll() : null;
			if (next != null && next.strip().startsWith("wait ")) {
				resumeAt = tickStart + (long) (Double.parseDouble(next.strip().substring(5)) * 1000);
			} else if (next != null) {
				line.accept(next.strip());
			}
			if (running.getAsBoolean()) tick.run();
			Thread.sleep(Math.max(0, 50 - (System.currentTimeMillis() - tickStart)));
		}
	}

	DecimatedServerStart() throws Exception {
		ModList.of(List.of(new ModContainer(modInfo(Decimated.class.getResource("/META-INF/neoforge.mods.toml")))));
		IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
		new Decimated(modBus);
		modBus.post(new RegisterPayloadHandlersEvent());
		modBus.post(new EntityAttributeCreationEvent());
		NeoForge.EVENT_BUS.post(new PermissionGatherEvent.Nodes());
		server = new MinecraftServer(20);
		hands = new DecimatedServerHands(server);
		NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
		NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
		System.out.println("Done! Lines: <command> | join <name> | quit <name> | op <name> | as <name> <command> | move <name> <x> <y> <z> | where <name> | wait <seconds> | stop | "
				+ DecimatedServerHands.LINES);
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
			if (lib == null || !System.getProperty("os.name").equals("Linux") || !System.getProperty("os.arch").equals("amd64")) return;
			Files.createDirectories(dir);
			if (!Files.exists(dir.resolve(served))) Files.copy(lib, dir.resolve(served));
		}
		Path pinned = dir.resolve("libjavet-node-linux-x86_64.v.6.0.3.so");
		if (!Files.exists(pinned)) Files.createSymbolicLink(pinned, Path.of(served));
	}

	/** The mod of a mods.toml: the file's keys (licence) and its [[mods]] entry's (modId, displayName, version). */
	static ModInfo modInfo(URL toml) throws Exception {
		Map<String, String> keys = new HashMap<>();
		boolean wanted = true;
		for (String line : new String(toml.openStream().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
			line = line.strip();
			if (line.startsWith("[")) wanted = line.equals("[[mods]]");
			else if (wanted && line.contains("=")) keys.put(line.substring(0, line.indexOf('=')).strip(), line.substring(line.indexOf('=') + 1).strip().replace("\"", ""));
		}
		return new ModInfo(keys.get("modId"), keys.get("displayName"), keys.getOrDefault("description", ""), keys.get("version"), null,
				keys.get("license"), Map.of(), Path.of("."));
	}

	void tick() {
		server.tickServer(() -> true);
		NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, server));
		showPackets();
	}

	void line(String line) {
		if (line.isEmpty()) return;
		String[] words = line.split(" ", 2);
		String rest = words.length > 1 ? words[1].strip() : "";
		switch (words[0]) {
			case "stop" -> {
				System.out.println("Stopping the server");
				NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
				running = false;
			}
			case "join" -> {
				var profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + rest).getBytes(StandardCharsets.UTF_8)), rest);
				var player = new ServerPlayer(server, server.overworld(), profile);
				server.getPlayerList().placeNewPlayer(player);
				System.out.println(rest + " joined the game");
				NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
				showPackets();
			}
			case "quit", "op", "as", "move", "where" -> {
				String name = rest.split(" ", 2)[0];
				ServerPlayer player = server.getPlayerList().getPlayerByName(name);
				if (player == null) {
					System.out.println("No player " + name + " is online");
				} else if (words[0].equals("quit")) {
					NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
					server.getPlayerList().remove(player);
					packetsShown.remove(player);
					System.out.println(name + " left the game");
				} else if (words[0].equals("move")) {
					String[] xyz = rest.substring(name.length()).strip().split(" ");
					player.teleportTo(Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2]));
				} else if (words[0].equals("where")) {
					System.out.println(name + " is at " + player.blockPosition().getX() + ", " + player.blockPosition().getY() + ", " + player.blockPosition().getZ() + " in " + player.level().dimension().location());
				} else if (words[0].equals("op")) {
					server.getPlayerList().op(player.getGameProfile());
					System.out.println("Made " + name + " a server operator");
				} else {
					String command = rest.substring(name.length()).strip();
					server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
				}
			}
			case "rightclick", "leftclick", "attack", "finish", "throw", "hold", "sneak", "look", "near", "menu", "click", "close" -> hands.line(words[0], rest);
			default -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
		}
	}

	/** Prints the payloads sent to each player since the last time. */
	private void showPackets() {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			List<Object> sent = player.connection.sentPackets();
			for (int i = packetsShown.getOrDefault(player, 0); i < sent.size(); i++) {
				System.out.println("[" + player.getGameProfile().getName() + " packet] " + sent.get(i));
			}
			packetsShown.put(player, sent.size());
		}
	}
}
