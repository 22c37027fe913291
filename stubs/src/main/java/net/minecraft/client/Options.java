// Stand-in for Minecraft's Options: only what this project calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.packs.repository.PackRepository;
import org.lwjgl.glfw.GLFW;

/** The player's options, held in fields. */
public class Options {
    public final KeyMapping keyJump = new KeyMapping("key.jump", GLFW.GLFW_KEY_SPACE, "key.categories.movement");
    public final KeyMapping keyUse = new KeyMapping("key.use", net.neoforged.neoforge.client.settings.KeyConflictContext.UNIVERSAL,
            InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, "key.categories.gameplay");
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", GLFW.GLFW_KEY_E, "key.categories.inventory");
    public final KeyMapping keyPlayerList = new KeyMapping("key.playerlist", GLFW.GLFW_KEY_TAB, "key.categories.multiplayer");
    public CameraType cameraType = CameraType.FIRST_PERSON;
    public boolean smoothCamera;
    public boolean hideGui;
    public int renderDistance = 12;
    public List<String> resourcePacks = new ArrayList<>();
    private final OptionInstance<Boolean> darkMojangStudiosBackground = new OptionInstance<>(false);
    public int saves;

    public int getEffectiveRenderDistance() {
        // The real Options caps this by the server's view distance when one is set.
        return renderDistance;
    }

    public OptionInstance<Boolean> darkMojangStudiosBackground() {
        return darkMojangStudiosBackground;
    }

    /** Counts the saves; nothing is written. */
    public void save() {
        saves++;
    }

    /** Takes the repository's selection as the resource pack list and saves. */
    public void updateResourcePacks(PackRepository repository) {
        // Every selected id is taken, fixed-position packs included, and nothing reloads. The real
        // Options skips fixed-position packs and reloads packs on a change.
        resourcePacks = new ArrayList<>(repository.getSelectedIds());
        save();
    }
}
