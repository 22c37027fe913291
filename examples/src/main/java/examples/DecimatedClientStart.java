package examples;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import dev.decimated.corpse.CorpseContent;
import dev.decimated.gear.GearContent;
import dev.decimated.gear.GearNetwork;
import dev.decimated.soldier.SoldierContent;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import com.vicmatskiv.pointblank.PointBlankMod;

import dev.decimated.Decimated;
import dev.decimated.client.DecimatedClient;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.GameType;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraft.stats.StatsCounter;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.material.FogType;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Plays NeoForge's client and the game window for Decimated in a game directory: constructs {@code Decimated} and
 * then {@code DecimatedClient} with the mod bus, fires the registration and client setup events, opens the title
 * screen, ticks 20 times a second and draws frames into the recording {@code GuiGraphics}. One console line a tick,
 * see {@link #lines}.
 */
public final class DecimatedClientStart {
	/** The vanilla HUD layers NeoForge registers before the mods' (bottom to top); the start draws nothing for them. */
	static final List<String> VANILLA_LAYERS = List.of("hotbar", "player_health", "armor_level", "food_level", "air_level",
			"experience_bar", "experience_level", "effects", "chat", "tab_list");

	/**
	 * The registration events stay as fields because later steps read what was registered: key
	 * mappings, layers, renderers and payload handlers.
	 */
	final Minecraft mc;
	final IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
	final RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
	final RegisterGuiLayersEvent layers = new RegisterGuiLayersEvent();
	final EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
	final RegisterPayloadHandlersEvent payloads = new RegisterPayloadHandlersEvent();
	/** The console lines: first word to what it does with the rest of the line. */
	final Map<String, Consumer<String>> lines = new LinkedHashMap<>();
	/** Keys held by {@code key <key> <seconds>}: when to let go, and the codes with their modifiers (-1: a mouse button, by {@code click}). */
	final List<long[]> held = new ArrayList<>();
	double mouseX, mouseY;
	/** The field of view of the last frame drawn in a world. */
	double fov = 70;
	/** The terrain fog of the last frame drawn in a world: near, far, then the fog colour's red, green and blue. */
	float[] fog = new float[5];
	boolean running = true;
	/** The game connection to the server (none outside a server's world), its listener, and whether the login came. */
	GameConnection server;
	ClientPacketListener listener;
	boolean entered;

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: DecimatedClientStart <gameDir> [--width <pixels>] [--height <pixels>]");
			System.exit(2);
		}
		var start = new DecimatedClientStart(Path.of(args[0]), Arrays.copyOfRange(args, 1, args.length));
		DecimatedServerStart.console("quit", () -> start.running, start::line, start::tick);
		System.exit(0); // the game ends the JVM when it closes; the update installers run as it ends
	}

	/**
	 * The program ({@code exec:java@client}): weaves the mod's mixins with their client lists, then runs {@link #main}.
	 * The start's own class loads after that, as checking its code loads some of the mixins' targets.
	 */
	public static final class Woven {
		public static void main(String[] args) throws Exception {
			// Weaving comes before DecimatedClientStart is first referenced, so mixin targets its
			// code loads are already woven.
			DecimatedMixins.weave(true);
			DecimatedClientStart.main(args);
		}
	}

	/**
	 * The start in [gameDir]; its window is sized as the game takes its launch arguments ({@code --width},
	 * {@code --height}, 854x480 by default) and {@code guiScale} in {@code <gameDir>/options.txt} (0, auto, by default).
	 */
	DecimatedClientStart(Path gameDir, String... launch) throws Exception {
		System.setProperty("fml.gameDir", gameDir.toString());
		System.setProperty("fml.dist", "CLIENT");
		Files.createDirectories(gameDir.resolve("config"));
		DecimatedServerStart.placeScriptEngineIn(gameDir.resolve("config/decimated/natives"));
		mc = new Minecraft(gameDir, user("Player"));
		List<String> args = List.of(launch);
		// The size is the word after the flag; a flag with no number after it throws and the start
		// does not come up.
		mc.window.setWindowed(args.contains("--width") ? Integer.parseInt(args.get(args.indexOf("--width") + 1)) : 854,
				args.contains("--height") ? Integer.parseInt(args.get(args.indexOf("--height") + 1)) : 480);
		Path options = gameDir.resolve("options.txt");
		// substring(9) drops "guiScale:", 9 characters: "guiScale:3" gives 3. With no file or no
		// such line the scale is 0; the first matching line wins.
		int guiScale = !Files.exists(options) ? 0 : Files.readAllLines(options).stream().filter(l -> l.startsWith("guiScale:"))
				.mapToInt(l -> Integer.parseInt(l.substring(9).strip())).findFirst().orElse(0);
		mc.window.setGuiScale(mc.window.calculateScale(guiScale, false));
		// the mod's file: the installed mods/decimated.jar when there is one, else where its classes are
		Path installed = gameDir.resolve("mods/decimated.jar");
		Path modFile = Files.isRegularFile(installed) ? installed : Path.of(Decimated.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// The mod list holds this one mod before any mod is constructed; the login later sends
		// exactly this list.
		ModList.of(List.of(new ModContainer(DecimatedServerStart.modInfo(Decimated.class.getResource("/META-INF/neoforge.mods.toml"), modFile))));
		new PointBlankMod(modBus);
		new Decimated(modBus);
		new DecimatedClient(modBus);
		// Payloads register first; join and receive use this event's registrations.
		modBus.post(payloads);
		modBus.post(keys);
		// Vanilla layers go in before the post so mods placing theirs relative to one find it;
		// frame draws the list in order, vanilla first.
		for (String name : VANILLA_LAYERS) layers.layers.add(new RegisterGuiLayersEvent.Layer(ResourceLocation.withDefaultNamespace(name), (g, d) -> {}));
		modBus.post(layers);
		modBus.post(renderers);
		modBus.post(new RegisterClientExtensionsEvent());
		// the game's own pack and NeoForge's pack of the mod's assets, both required, then the mods' pack finders
		for (String id : List.of("vanilla", "mod/decimated")) mc.resourcePackRepository.available.put(id, new Pack(new PackLocationInfo(id,
				Component.literal(id), PackSource.BUILT_IN, Optional.empty()), location -> null, new PackSelectionConfig(true, Pack.Position.BOTTOM, false)));
		var packs = new AddPackFindersEvent(PackType.CLIENT_RESOURCES);
		modBus.post(packs);
		// Finder packs join the available ones by id; a finder pack with an existing id replaces
		// it.
		for (RepositorySource source : packs.sources) source.loadPacks(pack -> mc.resourcePackRepository.available.put(pack.getId(), pack));
		// Selection from the options comes after the finders, so options may name their packs.
		mc.resourcePackRepository.setSelected(mc.options.resourcePacks);
		System.out.println("[packs] selected " + mc.resourcePackRepository.getSelectedIds());
		modBus.post(new FMLClientSetupEvent());
		buildRenderers();
		mc.setScreen(new TitleScreen());
		// "frame text" prints only lines starting "text "; "frame" alone prints all, as the empty
		// prefix matches each.
		lines.put("frame", rest -> frame(rest.equals("text") ? "text " : ""));
		lines.put("key", this::key);
		lines.put("click", rest -> {
			String[] xy = rest.split(" ");
			int button = xy.length > 2 && xy[2].equals("right") ? GLFW.GLFW_MOUSE_BUTTON_RIGHT : GLFW.GLFW_MOUSE_BUTTON_LEFT;
			// in a world the button's key mappings are let go on the next tick, or held that many seconds
			double seconds = xy.length > 2 && !xy[xy.length - 1].matches("left|right") ? Double.parseDouble(xy[xy.length - 1]) : 0;
			click(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]), button);
			// A mouse press in a world is held by button, with -1 marking it as mouse.
			if (mc.screen == null) held.add(new long[] {System.currentTimeMillis() + (long) (seconds * 1000), -1, button});
		});
		lines.put("button", this::button);
		lines.put("scroll", rest -> scroll(Double.parseDouble(rest)));
		lines.put("drag", this::drag);
		lines.put("type", rest -> rest.chars().forEach(c -> { if (mc.screen != null) mc.screen.charTyped((char) c, 0); }));
		lines.put("join", this::join);
		lines.put("leave", rest -> leave());
		lines.put("serverlist", this::serverList);
		lines.put("chat", this::chat);
		lines.put("say", this::say);
		lines.put("hurt", rest -> player().setHealth(player().getHealth() - Float.parseFloat(rest)));
		lines.put("respawn", rest -> respawn());
		lines.put("move", rest -> {
			String[] to = rest.split(" ");
			player().moveTo(Double.parseDouble(to[0]), Double.parseDouble(to[1]), Double.parseDouble(to[2]),
					to.length > 3 ? Float.parseFloat(to[3]) : player().getYRot(), player().getXRot());
		});
		lines.put("hold", this::hold);
		lines.put("give", this::give);
		lines.put("time", rest -> player().level().setDayTime(Long.parseLong(rest)));
		lines.put("gamemode", rest -> {
			// Called only for its check: outside a world it throws.
			player();
			// An unknown name maps to a mode whose name differs, so this round trip rejects it
			// instead of switching to that mode.
			if (!GameType.byName(rest).getName().equals(rest)) throw new IllegalArgumentException("no game mode " + rest);
			mc.gameMode.setLocalMode(GameType.byName(rest));
		});
		lines.put("weather", rest -> {
			if (!List.of("clear", "rain", "thunder").contains(rest)) throw new IllegalArgumentException("weather clear|rain|thunder");
			player().level().setWeather(!rest.equals("clear"), rest.equals("thunder"));
		});
		lines.put("biome", rest -> ((ClientLevel) player().level()).biome = new Holder.Reference<>(ResourceKey.create(Registries.BIOME, ResourceLocation.parse(rest)), new Biome()));
		lines.put("goggles", this::goggles);
		lines.put("render", this::render);
		lines.put("tooltip", rest -> tooltip().forEach(line -> System.out.println("[tooltip] " + line.getString())));
		lines.put("quit", rest -> running = false);
		System.out.println("Client ready. Lines: " + String.join(" | ", lines.keySet()) + " | wait <seconds>");
	}

	/**
	 * What the game's resource reload does for Decimated's models and renderers: each model registered through
	 * ModelEvent.RegisterAdditional is baked as a blank placeholder named by its id (no art is loaded), each registered
	 * renderer is built, the player renderers (wide and slim) are built and handed to EntityRenderersEvent.AddLayers.
	 */
	void buildRenderers() {
		var additional = modBus.post(new ModelEvent.RegisterAdditional());
		// The placeholder's toString is the id so drawn lines name the model.
		for (ModelResourceLocation id : additional.models) mc.modelManager.models.put(id, new BakedModel() {
			@Override public String toString() { return id.toString(); }
		});
		var context = new EntityRendererProvider.Context(mc.entityRenderDispatcher, new ItemInHandRenderer(), mc.modelManager, mc.entityModels);
		// Each registered provider builds its renderer with the one shared context, replacing any
		// renderer already set for that type.
		renderers.providers.forEach((type, provider) -> mc.entityRenderDispatcher.renderers.put(type, provider.create(context)));
		Map<PlayerSkin.Model, EntityRenderer<? extends Player>> skins = new LinkedHashMap<>();
		skins.put(PlayerSkin.Model.WIDE, new PlayerRenderer(context, false));
		skins.put(PlayerSkin.Model.SLIM, new PlayerRenderer(context, true));
		modBus.post(new EntityRenderersEvent.AddLayers(skins));
		// The dispatcher draws players with the wide renderer only.
		mc.entityRenderDispatcher.playerRenderer = (PlayerRenderer) skins.get(PlayerSkin.Model.WIDE);
	}

	static User user(String name) {
		// The UUID is the name-based one of "OfflinePlayer:" and the name, so the same name always
		// gives the same id; render uses it for remote players.
		return new User(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), "0");
	}

	/**
	 * One client tick: queued tasks, the screen, the world's clock, keys held long enough let go, the inventory key (it
	 * opens InventoryScreen, which the creative inventory replaces in creative), ClientTickEvent.Post
	 * as the game fires it, then a frame (not printed).
	 */
	void tick() {
		// Server frames come first so a login's world exists before tasks, the screen and the
		// player tick.
		fromServer();
		mc.runAllTasks();
		NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
		if (mc.screen != null) mc.screen.tick();
		// One day-time tick per client tick, 20 a second.
		if (mc.level != null) mc.level.setDayTime(mc.level.getDayTime() + 1);
		// This loops over a copy because entries are removed as they come due; entries whose time
		// has not come stay for a later tick.
		for (long[] keys : List.copyOf(held)) {
			if (System.currentTimeMillis() < keys[0]) continue;
			held.remove(keys);
			// A mouse entry only lets its button's key mappings go; no release event is sent.
			if (keys[1] < 0) KeyMapping.set(InputConstants.Type.MOUSE.getOrCreate((int) keys[2]), false);
			else for (int i = keys.length - 1; i >= 2; i--) keyEvent((int) keys[i], GLFW.GLFW_RELEASE, (int) keys[1]);
		}
		// Every queued press of the inventory key opens a new InventoryScreen, and only in a
		// world.
		if (mc.player != null) while (mc.options.keyInventory.consumeClick()) mc.setScreen(new InventoryScreen(mc.player));
		if (mc.player != null) playerTick(mc.player);
		NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
		// Tasks queued by tick listeners run before this tick's frame.
		mc.runAllTasks();
		frame(null);
	}

	/**
	 * The local player's tick as the game runs it: PlayerTickEvent.Pre, the jump key read into its movement input
	 * (MovementInputUpdateEvent may change it; a jump starting is printed), its pose (the forced one, else standing),
	 * PlayerTickEvent.Post.
	 */
	void playerTick(LocalPlayer player) {
		NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
		// The jump state from before is kept so that only a rise from not jumping to jumping is
		// printed.
		boolean jumping = player.input.jumping;
		// The key is read before MovementInputUpdateEvent so listeners can overwrite it.
		player.input.jumping = mc.options.keyJump.isDown();
		NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(player, player.input));
		if (player.input.jumping && !jumping) System.out.println("[player] jumps");
		// A forced pose wins; otherwise sneaking crouches.
		player.setPose(player.getForcedPose() != null ? player.getForcedPose() : player.isShiftKeyDown() ? Pose.CROUCHING : Pose.STANDING);
		NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
	}

	void line(String line) {
		if (line.isEmpty()) return;
		// Only the first space splits; the rest is stripped, and a single word gets "".
		String[] words = line.split(" ", 2);
		Consumer<String> action = lines.get(words[0]);
		if (action == null) {
			System.out.println("Unknown line: " + line);
			return;
		}
		try {
			action.accept(words.length > 1 ? words[1].strip() : "");
		} catch (IllegalArgumentException | IndexOutOfBoundsException e) {
			System.out.println("Can't do '" + line + "': " + e.getMessage());
		}
	}

	/**
	 * Draws one frame as the game does: RenderFrameEvent.Pre; in a world the field of view (ViewportEvent.ComputeFov,
	 * from 70), the world (see {@link #world}) and the HUD
	 * layers bottom to top (each behind RenderGuiLayerEvent.Pre, which may hide it), then the open screen between ScreenEvent.Render.Pre and Post. Returns what was drawn, in
	 * order; prints the lines that start with [shown] (null: none), text as text.
	 */
	List<String> frame(String shown) {
		NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(mc.timer));
		var graphics = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
		List<String> hidden = new ArrayList<>();
		String view = "";
		if (mc.level != null) {
			var camera = new Camera();
			camera.entity = mc.cameraEntity;
			camera.position = mc.cameraEntity.getEyePosition();
			// Partial tick 1, starting field of view 70.
			fov = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(mc.gameRenderer, camera, 1.0, 70.0, true)).getFOV();
			view = ", fov " + Math.round(fov) + world(camera);
			for (RegisterGuiLayersEvent.Layer layer : layers.layers) {
				// A cancelled layer is not rendered, gets no Post and is named in the hidden list.
				if (NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(graphics, mc.timer, layer.name())).isCanceled()) {
					hidden.add(layer.name().toString());
					continue;
				}
				layer.layer().render(graphics, mc.timer);
				NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(graphics, mc.timer, layer.name()));
			}
		}
		if (mc.screen != null) {
			int x = (int) mouseX, y = (int) mouseY;
			// A cancelled Pre skips the screen's render and the Post.
			if (!NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(mc.screen, graphics, x, y, 1f)).isCanceled()) {
				mc.screen.render(graphics, x, y, 1f);
				NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(mc.screen, graphics, x, y, 1f));
			}
		}
		if (shown != null) {
			System.out.println("[frame] screen " + (mc.screen == null ? "none" : mc.screen.getClass().getSimpleName()) + view
					+ (hidden.isEmpty() ? "" : ", hidden layers " + hidden));
			for (String drawn : graphics.drawn) if (drawn.startsWith(shown)) System.out.println("  " + drawn);
		}
		return graphics.drawn;
	}

	/**
	 * What the game's level renderer posts as it draws the world, described for the frame's line: the fog colour
	 * (ViewportEvent.ComputeFogColor from the overworld's sky blue), the sky's and the terrain's fog
	 * (ViewportEvent.RenderFog from the render distance, as vanilla sets them), RenderLevelStageEvent after the
	 * entities (an entity drawn there is the own body), RenderHandEvent for each hand in first person (cancelled:
	 * hidden), and the post effect loaded.
	 */
	String world(Camera camera) {
		// Render distance is in chunks of 16 blocks: 12 chunks give 192.
		float far = mc.options.getEffectiveRenderDistance() * 16f;
		var color = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(camera, 1f, 0.75f, 0.85f, 1f));
		// Sky fog is posted only for its listeners; its result is not kept.
		NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(FogRenderer.FogMode.FOG_SKY, FogType.NONE, camera, 1f, 0f, far));
		// Terrain fog starts far minus a tenth of far, held between 4 and 64 blocks: far 192 gives
		// 172.8, far 32 gives 28, far 1024 gives 960.
		var terrain = NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(FogRenderer.FogMode.FOG_TERRAIN, FogType.NONE, camera, 1f,
				far - Math.max(4f, Math.min(far / 10f, 64f)), far));
		fog = new float[] {terrain.getNearPlaneDistance(), terrain.getFarPlaneDistance(), color.getRed(), color.getGreen(), color.getBlue()};
		String world = String.format(", fog %.1f-%.1f colour %.2f %.2f %.2f", fog[0], fog[1], fog[2], fog[3], fog[4]);
		// Cleared so that only an entity drawn during the stage event is reported.
		mc.entityRenderDispatcher.lastRendered = null;
		NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, new PoseStack(), mc.timer, camera));
		if (mc.entityRenderDispatcher.lastRendered != null) world += ", drawn after entities " + mc.entityRenderDispatcher.lastRendered.getName().getString();
		List<String> hands = new ArrayList<>();
		// Hands are asked only in first person with the player as camera.
		if (mc.options.cameraType.isFirstPerson() && mc.cameraEntity == mc.player) for (InteractionHand hand : InteractionHand.values()) {
			if (NeoForge.EVENT_BUS.post(new RenderHandEvent(hand, mc.player.getItemInHand(hand))).isCanceled()) hands.add(hand.name().toLowerCase());
		}
		var effect = mc.gameRenderer.currentEffect();
		return world + (hands.isEmpty() ? "" : ", hands hidden " + hands) + (effect == null ? "" : ", effect " + effect.getName());
	}

	/**
	 * Presses and lets go a key as the game window does: a mapping by its last name part ({@code admin}, {@code map},
	 * {@code prone}, {@code zoom}) with its modifier, or a key by GLFW name ({@code escape}, {@code t}, {@code enter},
	 * {@code equal}), modifiers first: {@code ctrl+r}. A number of seconds after it holds the keys that long.
	 */
	void key(String line) {
		String name = line.split(" ")[0];
		List<Integer> codes = new ArrayList<>();
		for (String part : name.toLowerCase().split("\\+")) {
			// A mapping whose name ends in "." plus the part wins over a GLFW name; the first
			// registered match is used.
			KeyMapping mapping = keys.mappings.stream().filter(m -> m.getName().endsWith("." + part)).findFirst().orElse(null);
			if (mapping != null) {
				// The mapping's modifier key is pressed before its key.
				switch (mapping.getKeyModifier()) {
					case CONTROL -> codes.add(GLFW.GLFW_KEY_LEFT_CONTROL);
					case SHIFT -> codes.add(GLFW.GLFW_KEY_LEFT_SHIFT);
					default -> {}
				}
				codes.add(mapping.getKey().getValue());
			} else {
				codes.add(glfwKey(switch (part) {
					case "ctrl" -> "left_control";
					case "shift" -> "left_shift";
					case "alt" -> "left_alt";
					default -> part;
				}));
			}
		}
		int modifiers = 0;
		for (int code : codes) {
			// Modifier bits gather as the keys go down, so each key is pressed with the modifiers
			// of the keys before it and itself; for ctrl+r both presses carry GLFW_MOD_CONTROL.
			modifiers |= code == GLFW.GLFW_KEY_LEFT_CONTROL ? GLFW.GLFW_MOD_CONTROL : code == GLFW.GLFW_KEY_LEFT_SHIFT ? GLFW.GLFW_MOD_SHIFT
					: code == GLFW.GLFW_KEY_LEFT_ALT ? GLFW.GLFW_MOD_ALT : 0;
			keyEvent(code, GLFW.GLFW_PRESS, modifiers);
		}
		// Layout of a held entry: the time to let go in milliseconds, the modifiers, then the key
		// codes in press order. Modifier bits are never negative, so tick reads a negative second
		// value as a mouse button.
		long[] keys = new long[codes.size() + 2];
		// Seconds become milliseconds: "t 0.5" holds 500 ms.
		keys[0] = System.currentTimeMillis() + (line.contains(" ") ? (long) (Double.parseDouble(line.split(" ")[1]) * 1000) : 0);
		keys[1] = modifiers;
		for (int i = 0; i < codes.size(); i++) keys[i + 2] = codes.get(i);
		// With seconds the tick lets go; without, all keys are let go now in reverse order.
		if (line.contains(" ")) held.add(keys);
		else for (int i = codes.size() - 1; i >= 0; i--) keyEvent(codes.get(i), GLFW.GLFW_RELEASE, modifiers);
	}

	/** GLFW's key code for a letter, a digit or a named key (GLFW's own constants; reading them loads no native library). */
	static int glfwKey(String name) {
		// GLFW's codes for letters and digits are their upper-case ASCII codes: "a" gives 65
		// (GLFW_KEY_A) and "1" gives 49.
		if (name.length() == 1 && (Character.isLetterOrDigit(name.charAt(0)))) return Character.toUpperCase(name.charAt(0));
		return switch (name) {
			case "escape" -> GLFW.GLFW_KEY_ESCAPE;
			case "enter" -> GLFW.GLFW_KEY_ENTER;
			case "tab" -> GLFW.GLFW_KEY_TAB;
			case "backspace" -> GLFW.GLFW_KEY_BACKSPACE;
			case "space" -> GLFW.GLFW_KEY_SPACE;
			case "equal" -> GLFW.GLFW_KEY_EQUAL;
			case "minus" -> GLFW.GLFW_KEY_MINUS;
			case "up" -> GLFW.GLFW_KEY_UP;
			case "down" -> GLFW.GLFW_KEY_DOWN;
			case "left_control" -> GLFW.GLFW_KEY_LEFT_CONTROL;
			case "left_shift" -> GLFW.GLFW_KEY_LEFT_SHIFT;
			case "left_alt" -> GLFW.GLFW_KEY_LEFT_ALT;
			default -> throw new IllegalArgumentException("No key " + name);
		};
	}

	/**
	 * What the game window does with one key action: a press goes to the screen, or in a world Escape pauses, or to the
	 * key mappings with no screen; a release lets the key mappings go; then InputEvent.Key.
	 */
	void keyEvent(int code, int action, int modifiers) {
		InputConstants.Key key = InputConstants.getKey(code, 0);
		// The key's state is set before handlers run so they see it down or up.
		InputConstants.setKeyDown(code, action != GLFW.GLFW_RELEASE);
		// With a screen open a press goes only to the screen, not to key mappings.
		if (action == GLFW.GLFW_PRESS && mc.screen != null) {
			var screen = mc.screen;
			if (!NeoForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(screen, code, 0, modifiers)).isCanceled()) screen.keyPressed(code, 0, modifiers);
		} else if (action == GLFW.GLFW_PRESS && code == GLFW.GLFW_KEY_ESCAPE && mc.level != null) {
			mc.setScreen(new PauseScreen(true));
		} else if (action == GLFW.GLFW_RELEASE) {
			KeyMapping.set(key, false);
		} else if (mc.screen == null) {
			KeyMapping.set(key, true);
			KeyMapping.click(key);
		}
		// InputEvent.Key comes after the handling, for every action.
		NeoForge.EVENT_BUS.post(new InputEvent.Key(code, 0, action, modifiers));
	}

	/** A left click at GUI coordinates: the open screen gets it (after ScreenEvent.MouseButtonPressed.Pre). */
	void click(double x, double y) {
		click(x, y, GLFW.GLFW_MOUSE_BUTTON_LEFT);
	}

	/** A click of [button] (GLFW's left or right) at GUI coordinates; in a world it presses the button's key mappings (right: use). */
	void click(double x, double y, int button) {
		// The mouse moves first so the screen and listeners read the new position.
		moveMouse(x, y);
		var screen = mc.screen;
		if (screen == null) {
			// A cancelled Pre leaves the mappings untouched.
			if (!NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, GLFW.GLFW_PRESS, 0)).isCanceled()) {
				KeyMapping.set(InputConstants.Type.MOUSE.getOrCreate(button), true);
				KeyMapping.click(InputConstants.Type.MOUSE.getOrCreate(button));
			}
		} else if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, x, y, button)).isCanceled()) {
			screen.mouseClicked(x, y, button);
		}
	}

	/**
	 * The mouse wheel turned [dy] where the mouse is: over a screen ScreenEvent.MouseScrolled.Pre, then the screen's
	 * mouseScrolled; in a world with no screen InputEvent.MouseScrollingEvent.
	 */
	void scroll(double dy) {
		var screen = mc.screen;
		if (screen != null) {
			if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(screen, mouseX, mouseY, 0, dy)).isCanceled()) screen.mouseScrolled(mouseX, mouseY, 0, dy);
		} else if (mc.player != null) {
			NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(0, dy, mc.mouseHandler.xpos, mc.mouseHandler.ypos));
		}
	}

	/** A left drag on the open screen: pressed at x1 y1, dragged to x2 y2 (mouseDragged), let go there (mouseReleased). */
	void drag(String rest) {
		String[] xy = rest.split(" ");
		double x1 = Double.parseDouble(xy[0]), y1 = Double.parseDouble(xy[1]), x2 = Double.parseDouble(xy[2]), y2 = Double.parseDouble(xy[3]);
		if (mc.screen == null) throw new IllegalArgumentException("no screen to drag on");
		click(x1, y1);
		moveMouse(x2, y2);
		// The click may close the screen, so it is checked again; the drag is one step covering
		// the whole distance.
		if (mc.screen != null) mc.screen.mouseDragged(x2, y2, GLFW.GLFW_MOUSE_BUTTON_LEFT, x2 - x1, y2 - y1);
		if (mc.screen != null) mc.screen.mouseReleased(x2, y2, GLFW.GLFW_MOUSE_BUTTON_LEFT);
	}

	/** The mouse moves to GUI coordinates. */
	void moveMouse(double x, double y) {
		mouseX = x;
		mouseY = y;
		// The handler holds window pixels, GUI coordinates times the scale: at scale 2, 100,50 is
		// 200,100.
		mc.mouseHandler.xpos = x * mc.window.getGuiScale();
		mc.mouseHandler.ypos = y * mc.window.getGuiScale();
	}

	/** Clicks the middle of the text [label] (or [label] and more words) where the open screen draws it. */
	void button(String label) {
		for (String drawn : frame(null)) {
			if (!drawn.startsWith("text '")) continue;
			// The text lies between "text '" (6 characters) and the last "' at "; each § and the
			// character after it, the game's formatting codes, are removed before matching.
			String text = drawn.substring(6, drawn.lastIndexOf("' at ")).replaceAll("\u00A7.", "");
			// The label matches the whole text ignoring case, or its first words followed by a
			// space: "join" matches "Join Server".
			if (!text.strip().equalsIgnoreCase(label) && !text.strip().toLowerCase().startsWith(label.toLowerCase() + " ")) continue;
			String[] xy = drawn.substring(drawn.lastIndexOf("' at ") + 5).split(" ")[0].split(",");
			// x is the text's left edge plus half its width in the game font; y is 4 pixels below
			// its top.
			click(Integer.parseInt(xy[0]) + mc.font.width(text) / 2.0, Integer.parseInt(xy[1]) + 4);
			// Only the first match in draw order is clicked.
			return;
		}
		System.out.println("No button '" + label + "' on the screen");
	}

	/**
	 * Joins as [name] the server at [address] ({@code join <name> [address]}; else the open connect screen's server,
	 * else localhost:25565) as the game does: the connect screen, then the game connection's login; the world comes
	 * on the tick the server answers ({@link #fromServer}). With no server there the client plays a world of its own.
	 */
	void join(String rest) {
		String name = rest.split(" ")[0];
		// Address: the second word, else the open connect screen's server, else localhost:25565.
		String address = rest.contains(" ") ? rest.split(" ")[1] : mc.screen instanceof ConnectScreen connect ? connect.server.ip : "localhost:25565";
		// The old world and connection are closed before the new one opens.
		if (mc.player != null) leave();
		if (server != null) server.close();
		server = null;
		entered = false;
		mc.user = user(name);
		ServerAddress to = ServerAddress.parseString(address);
		// An open connect screen is kept as it is.
		if (!(mc.screen instanceof ConnectScreen)) ConnectScreen.startConnecting(mc.screen, mc, to, new ServerData("Minecraft Server", address, ServerData.Type.OTHER), false, null);
		try {
			var socket = new Socket();
			socket.connect(new InetSocketAddress(to.getHost(), to.getPort()), 2000);
			server = new GameConnection(socket);
		} catch (IOException e) {
			// With no server the client plays alone with a plain listener and no screen.
			System.out.println("[connect] no server at " + address + " (" + e.getMessage() + "): a world of the client's own");
			enter(new ClientPacketListener(), new MultiPlayerGameMode());
			mc.setScreen(null);
			return;
		}
		// The listener captures this connection, not the field, so it keeps sending to it after
		// server is replaced.
		GameConnection connection = server;
		listener = new ClientPacketListener() {
			@Override public void send(CustomPacketPayload payload) {
				super.send(payload);
				connection.send(payloads, payload);
			}

			@Override public void sendCommand(String command) {
				super.sendCommand(command);
				connection.send("command", buf -> buf.writeUtf(command));
			}

			@Override public void sendChat(String message) {
				super.sendChat(message);
				connection.send("chat", buf -> buf.writeUtf(message));
			}

			@Override public void send(Packet<?> packet) {
				super.send(packet);
				// Of plain packets only a container close reaches the server.
				if (packet instanceof ServerboundContainerClosePacket close) connection.send("close", buf -> buf.writeVarInt(close.containerId()));
			}
		};
		// Login frame: the name, the mod count, then each mod's id and version.
		server.send("login", buf -> {
			buf.writeUtf(name);
			buf.writeVarInt(ModList.get().getMods().size());
			ModList.get().getMods().forEach(mod -> buf.writeUtf(mod.getModId()).writeUtf(mod.getVersion()));
		});
	}

	/** The world of the player logged in: its level, the local player, NeoForge's LoggingIn. */
	void enter(ClientPacketListener connection, MultiPlayerGameMode gameMode) {
		mc.connection = connection;
		mc.level = new ClientLevel(connection, Level.OVERWORLD);
		mc.gameMode = gameMode;
		mc.player = new LocalPlayer(mc, mc.level, connection, new StatsCounter());
		mc.cameraEntity = mc.player;
		mc.level.addEntity(mc.player);
		// LoggingIn comes after level, game mode, player and camera are all set.
		NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(mc.gameMode, mc.player));
		System.out.println(mc.user.getName() + " joined the world");
	}

	void leave() {
		if (mc.player == null) return;
		mc.level.disconnect();
		mc.disconnect();
		System.out.println("Left the world");
	}

	/**
	 * Respawns after the death screen as the game does when the server's respawn arrives: a new local player (the same
	 * entity id) takes the old one's place in the world, then ClientPlayerNetworkEvent.Clone.
	 */
	void respawn() {
		LocalPlayer old = player();
		mc.player = new LocalPlayer(mc, mc.level, mc.connection, old.getStats());
		// The new player keeps the entity id, so syncs sent for the id reach it; the old one is
		// removed before the new one is added.
		mc.player.setId(old.getId());
		mc.level.removeEntity(old);
		mc.level.addEntity(mc.player);
		mc.cameraEntity = mc.player;
		NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.Clone(mc.gameMode, old, mc.player));
		System.out.println(mc.user.getName() + " respawned");
	}

	/** The server's gear sync for the local player: [goggles] (an item id) worn on the head, flipped down or up. */
	void goggles(String rest) {
		String[] words = rest.split(" ");
		if (words.length != 2 || !List.of("down", "up").contains(words[1])) throw new IllegalArgumentException("goggles <item> down|up");
		var head = item(words[0]);
		// The sync carries only the head; plate and backpack go empty.
		head.set(GearContent.INSTANCE.getGOGGLES_DOWN().get(), words[1].equals("down"));
		receive(new GearNetwork.GearSync(player().getId(), ItemStack.EMPTY, ItemStack.EMPTY, head));
		// This runs the sync handler's queued work now, not on the next tick.
		mc.runAllTasks();
	}

	/**
	 * What the server sent since the last tick, handled as the game's client does: the login (the world, behind the
	 * receiving-level screen), payloads (to their registered handlers), system messages (chat or the action bar), the
	 * player list, a menu opened (a container screen) and its slots, keep-alives, a kick (the disconnected screen with
	 * its reason). A connection the client left (the player gone) closes; one the server closed is a lost connection.
	 */
	void fromServer() {
		if (server == null) return;
		// Once in the world, a connection whose listener is no longer the game's (the player left
		// or was disconnected) is closed here.
		if (entered && mc.connection != listener) {
			server.close();
			server = null;
			entered = false;
			return;
		}
		// server is checked for each frame because a disconnect frame clears it; frames left after
		// that are never read.
		for (RegistryFriendlyByteBuf frame; server != null && (frame = server.received.poll()) != null; ) {
			switch (frame.readUtf()) {
				case "login" -> {
					int id = frame.readVarInt();
					// The game mode captures the connection of this login for the same reason.
					GameConnection connection = server;
					enter(listener, new MultiPlayerGameMode() {
						@Override public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType clickType, Player player) {
							// Only the slot and button go to the server; the click is not applied
							// to the menu here.
							connection.send("click", buf -> buf.writeVarInt(slotId).writeVarInt(button));
						}
					});
					mc.player.setId(id);
					entered = true;
					mc.setScreen(new ReceivingLevelScreen(() -> true, ReceivingLevelScreen.Reason.OTHER));
				}
				case "payload" -> receive(GameConnection.payload(payloads, frame));
				case "system" -> {
					String text = frame.readUtf();
					// true puts the text on the action bar; false sends it through chat.
					if (frame.readBoolean()) mc.gui.setOverlayMessage(Component.literal(text), false);
					else chat(text);
				}
				case "players" -> {
					// The list is replaced whole. Rows are split by newlines, words by spaces:
					// name, UUID, latency, game mode.
					listener.playerInfoMap.clear();
					for (String row : frame.readUtf().split("\n")) {
						String[] words = row.split(" ");
						var info = new PlayerInfo(new GameProfile(UUID.fromString(words[1]), words[0]));
						info.latency = Integer.parseInt(words[2]);
						info.gameMode = GameType.byName(words[3]);
						listener.playerInfoMap.put(info.getProfile().getId(), info);
					}
				}
				case "menu" -> {
					int id = frame.readVarInt();
					String title = frame.readUtf();
					List<ItemStack> items = slots(frame);
					// The row count is the slot count divided by 9 and picks CHESTS at rows minus
					// one: 27 slots give 3 rows and GENERIC_9x3.
					var menu = new ChestMenu(CHESTS.get(items.size() / 9 - 1), id, mc.player.getInventory(), new SimpleContainer(items.size()), items.size() / 9);
					for (int i = 0; i < items.size(); i++) menu.getContainer().setItem(i, items.get(i));
					mc.player.containerMenu = menu;
					mc.setScreen(new ContainerScreen(menu, mc.player.getInventory(), Component.literal(title)));
				}
				case "slots" -> {
					List<ItemStack> items = slots(frame);
					if (mc.screen instanceof ContainerScreen screen) for (int i = 0; i < items.size(); i++) screen.getMenu().getContainer().setItem(i, items.get(i));
				}
				case "keepalive" -> {
					long sent = frame.readLong();
					server.send("keepalive", buf -> buf.writeLong(sent));
				}
				case "disconnect" -> disconnected(Component.literal(frame.readUtf()));
			}
		}
		// A closed connection counts as lost only after every received frame is handled, so a
		// kick's own reason is shown first.
		if (server != null && server.closed && server.received.isEmpty()) disconnected(Component.translatable("disconnect.genericReason"));
	}

	static final List<MenuType<ChestMenu>> CHESTS = List.of(MenuType.GENERIC_9x1, MenuType.GENERIC_9x2, MenuType.GENERIC_9x3, MenuType.GENERIC_9x4,
			MenuType.GENERIC_9x5, MenuType.GENERIC_9x6);

	static List<ItemStack> slots(RegistryFriendlyByteBuf frame) {
		List<ItemStack> items = new ArrayList<>();
		// A count, then that many optional stacks; empty stacks keep their slot.
		for (int i = frame.readVarInt(); i > 0; i--) items.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(frame));
		return items;
	}

	/** The server closed the connection: the world is left and the disconnected screen shows [reason]. */
	void disconnected(Component reason) {
		server.close();
		server = null;
		entered = false;
		if (mc.level != null) mc.level.disconnect();
		mc.disconnect(new DisconnectedScreen(new TitleScreen(), Component.translatable("disconnect.lost"), reason));
		System.out.println("[disconnected] " + reason.getString());
	}

	/**
	 * The server list's status ping of the server at [address], as the multiplayer screen's pinger does: its
	 * description (MOTD), players online and most, and the round trip; printed as the list shows the entry.
	 */
	void serverList(String address) {
		var entry = new ServerData("Minecraft Server", address, ServerData.Type.OTHER);
		ServerAddress to = ServerAddress.parseString(address);
		long start = System.currentTimeMillis();
		try (var socket = new Socket()) {
			socket.connect(new InetSocketAddress(to.getHost(), to.getPort()), 2000);
			var status = new GameConnection(socket);
			status.send("status", buf -> {});
			// The wait is at most 100 times 50 ms, 5 seconds, ending early on an answer or a
			// close.
			for (int i = 0; i < 100 && status.received.isEmpty() && !status.closed; i++) Thread.sleep(50);
			var frame = status.received.poll();
			if (frame == null) throw new IOException("no answer");
			// Skips the frame's kind.
			frame.readUtf();
			entry.motd = Component.literal(frame.readUtf());
			entry.status = Component.literal(frame.readVarInt() + "/" + frame.readVarInt());
			entry.ping = System.currentTimeMillis() - start;
		} catch (IOException | InterruptedException e) {
			entry.motd = Component.literal("Can't connect to server");
		}
		// The player count and ping are printed only when ping is above 0.
		System.out.println("[server list] " + entry.name + " (" + address + ")" + (entry.ping > 0 ? " " + entry.status.getString() + ", " + entry.ping + " ms" : ""));
		for (String line : entry.motd.getString().split("\n")) System.out.println("  " + line);
	}

	LocalPlayer player() {
		if (mc.player == null) throw new IllegalArgumentException("not in a world (join <name> first)");
		return mc.player;
	}

	/** The server puts [count] of an item (id) into the selected hotbar slot. */
	void hold(String rest) {
		String[] words = rest.split(" ");
		var stack = item(words[0]);
		stack.setCount(words.length > 1 ? Integer.parseInt(words[1]) : 1);
		player().getInventory().setItem(player().getInventory().selected, stack);
	}

	/** The server adds [count] of an item (id) to the inventory, as its {@code give} does. */
	void give(String rest) {
		String[] words = rest.split(" ");
		var stack = item(words[0]);
		stack.setCount(words.length > 1 ? Integer.parseInt(words[1]) : 1);
		player().getInventory().add(stack);
	}

	/**
	 * The held item's tooltip as the game's ItemStack builds it for a hovered slot: its name, the item's own lines
	 * (Item.appendHoverText), then NeoForge's ItemTooltipEvent.
	 */
	List<Component> tooltip() {
		ItemStack stack = player().getMainHandItem();
		List<Component> lines = new ArrayList<>(List.of(stack.getHoverName()));
		stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
		NeoForge.EVENT_BUS.post(new ItemTooltipEvent(stack, player(), lines));
		return lines;
	}

	/**
	 * An entity the server sends near the player, drawn once through the game's entity render dispatcher with recording
	 * buffers; prints the renderer and what it drew (buffers, items, block models):
	 * {@code corpse <owner> [plate] [backpack]}, {@code villager [name]}, {@code soldier [role] [held item]},
	 * {@code player <name> [plate] [backpack] [head]} (the gear arrives as the server's gear sync).
	 */
	List<String> render(String rest) {
		String[] words = rest.split(" ");
		LivingEntity entity = switch (words[0]) {
			case "corpse" -> {
				var corpse = CorpseContent.INSTANCE.getCORPSE().get().create(mc.level);
				if (words.length > 1) corpse.setOwnerName(words[1]);
				if (words.length > 2) corpse.setPlate(item(words[2]));
				if (words.length > 3) corpse.setBackpack(item(words[3]));
				yield corpse;
			}
			case "villager" -> {
				var villager = EntityType.VILLAGER.create(mc.level);
				// 9 is the length of "villager ", so the name is the rest of the line, spaces
				// included.
				if (words.length > 1) villager.setCustomName(Component.literal(rest.substring(9)));
				yield villager;
			}
			case "soldier" -> {
				var soldier = SoldierContent.INSTANCE.getSOLDIER().get().create(mc.level);
				if (words.length > 1) soldier.setRole(words[1]);
				if (words.length > 2) soldier.setItemSlot(EquipmentSlot.MAINHAND, item(words[2]));
				yield soldier;
			}
			case "player" -> new RemotePlayer(mc.level, new GameProfile(user(words[1]).getProfileId(), words[1]));
			default -> throw new IllegalArgumentException("render corpse|villager|soldier|player");
		};
		// The entity stands 2 blocks along x from the player, facing yaw 0 and pitch 0.
		entity.moveTo(player().getX() + 2, player().getY(), player().getZ(), 0f, 0f);
		mc.level.addEntity(entity);
		// Players get their gear through the server's sync; the others have it set directly.
		if (entity instanceof AbstractClientPlayer) receive(new GearNetwork.GearSync(entity.getId(), words.length > 2 ? item(words[2]) : ItemStack.EMPTY,
				words.length > 3 ? item(words[3]) : ItemStack.EMPTY, words.length > 4 ? item(words[4]) : ItemStack.EMPTY));
		mc.runAllTasks();
		List<String> drawn = new ArrayList<>();
		MultiBufferSource buffers = type -> {
			drawn.add("buffer " + type);
			return mc.renderBuffers().bufferSource().getBuffer(type);
		};
		// Sizes are taken first so only entries added by this render are reported.
		int items = mc.itemRenderer.drawn.size(), models = mc.blockRenderer.getModelRenderer().drawn.size();
		mc.entityRenderDispatcher.render(entity, 2, 0, 0, 0f, 1f, new PoseStack(), buffers, LightTexture.FULL_BRIGHT);
		drawn.addAll(mc.itemRenderer.drawn.subList(items, mc.itemRenderer.drawn.size()));
		drawn.addAll(mc.blockRenderer.getModelRenderer().drawn.subList(models, mc.blockRenderer.getModelRenderer().drawn.size()));
		var renderer = mc.entityRenderDispatcher.getRenderer(entity);
		System.out.println("[render] " + words[0] + " by " + (renderer == null ? "no renderer" : renderer.getClass().getSimpleName()));
		for (String line : drawn) System.out.println("  " + line);
		return drawn;
	}

	static ItemStack item(String id) {
		var location = ResourceLocation.parse(id);
		// An unknown id throws an IllegalArgumentException, reported by line.
		if (!BuiltInRegistries.ITEM.containsKey(location)) throw new IllegalArgumentException("no item " + location);
		return new ItemStack(BuiltInRegistries.ITEM.get(location));
	}

	/** A payload from the server arrives: the handler registered for it (playToClient) runs on the game thread. */
	<T extends CustomPacketPayload> void receive(T payload) {
		IPayloadContext context = new IPayloadContext() {
			@Override public CompletableFuture<Void> enqueueWork(Runnable work) {
				// Work is only queued, so the handler's effect shows after the next runAllTasks;
				// goggles and render run them at once.
				mc.execute(work);
				return CompletableFuture.completedFuture(null);
			}

			@Override public Player player() { return mc.player; }
		};
		GameConnection.handle(payloads, payload, false, context);
	}

	/** The player types [text] in the chat screen and sends it: a /command goes as a command, anything else as chat. */
	void say(String text) {
		if (text.startsWith("/")) player().connection.sendCommand(text.substring(1));
		else player().connection.sendChat(text);
	}

	/** A chat line from the server arrives: shown unless a listener cancels it. */
	void chat(String text) {
		var event = NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent.System(Component.literal(text), false));
		if (event.isCanceled()) System.out.println("[chat hidden] " + text);
		else mc.gui.chat.addMessage(event.getMessage());
	}
}
