// Stand-in for Minecraft's Minecraft: only what this project calls.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.blaze3d.platform.Window;
import java.nio.file.Path;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.MobEffectTextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The client: what it shows and holds lives in public fields. Tasks handed to [execute] from
 * another thread wait in a queue until [runAllTasks] runs them on the game thread.
 */
public class Minecraft implements Executor {
    private static Minecraft instance;

    public final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();

    public final Path gameDirectory;
    public final Options options = new Options();
    public final Window window = new Window(1L, 854, 480, 2.0);
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final ToastComponent toasts = new ToastComponent();
    public final SoundManager soundManager = new SoundManager();
    public final MusicManager musicManager = new MusicManager();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    public final ItemRenderer itemRenderer = new ItemRenderer();
    public final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    public final EntityModelSet entityModels = new EntityModelSet();
    public final ModelManager modelManager = new ModelManager();
    public final TextureManager textureManager = new TextureManager();
    public final MobEffectTextureManager mobEffectTextures = new MobEffectTextureManager();
    public final SkinManager skinManager = new SkinManager();
    public final LanguageManager languageManager = new LanguageManager("en_us");
    public final PackRepository resourcePackRepository = new PackRepository();
    public final MinecraftSessionService minecraftSessionService = new MinecraftSessionService();
    public final RenderBuffers renderBuffers = new RenderBuffers();
    public ResourceManager resourceManager = ResourceManager.Empty.INSTANCE;
    /**
     * Fixed at one for every partial-tick and delta query, whereas the real client's timer changes
     * as time passes.
     */
    public DeltaTracker timer = DeltaTracker.ONE;
    public User user;

    public LocalPlayer player;
    public ClientLevel level;
    public ClientPacketListener connection;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    public Overlay overlay;
    public Entity cameraEntity;
    public HitResult hitResult;
    public ServerData currentServer;
    public boolean localServer;
    public int fps = 60;
    public boolean running = true;

    public Minecraft(Path gameDirectory, User user) {
        this.gameDirectory = gameDirectory;
        this.user = user;
        instance = this;
    }

    /**
     * Unlike the real client, which returns null until one has been constructed, this stub builds
     * a default offline player on the first call.
     */
    public static Minecraft getInstance() {
        if (instance == null) new Minecraft(Path.of("."), new User("Player", UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes()), "0"));
        return instance;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    /** Runs [task] now on the game thread, otherwise queues it for [runAllTasks]. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else pending.add(task);
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = pending.poll()) != null) task.run();
    }

    /**
     * Swaps the open screen as NeoForge's client does: ScreenEvent.Opening may replace or cancel the
     * new one, the old one gets ScreenEvent.Closing and is removed, the new one is sized and set up.
     */
    public void setScreen(Screen next) {
        if (next == null && level == null) next = new TitleScreen();
        if (next != null) {
            ScreenEvent.Opening opening = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(screen, next));
            if (opening.isCanceled()) return;
            next = opening.getNewScreen();
        }
        Screen old = screen;
        if (old != null && old != next) {
            NeoForge.EVENT_BUS.post(new ScreenEvent.Closing(old));
            old.removed();
        }
        screen = next;
        // Unlike the real client, opening or clearing a screen here never releases or grabs the
        // mouse and never releases held keys.
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public GameProfile getGameProfile() {
        return new GameProfile(user.getProfileId(), user.getName());
    }

    public Path getResourcePackDirectory() {
        return gameDirectory.resolve("resourcepacks");
    }

    public boolean isLocalServer() {
        return localServer;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    /** Leaves the world: NeoForge's ClientPlayerNetworkEvent.LoggingOut first, while the player is still there. */
    public void disconnect() {
        disconnect(null);
    }

    public void disconnect(Screen next) {
        if (player != null) NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut(gameMode, player));
        // Only fields are cleared here, while the real client also halts any integrated server it
        // is running.
        level = null;
        player = null;
        connection = null;
        gameMode = null;
        cameraEntity = null;
        currentServer = null;
        localServer = false;
        setScreen(next);
    }

    public void stop() {
        running = false;
    }
}
