// Stand-in for Minecraft's KeyMapping (with NeoForge's additions): only what this project calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;

/** A named key binding: whether it is held and how many presses wait to be consumed. */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final String name;
    private final String category;
    private final IKeyConflictContext conflictContext;
    private final KeyModifier keyModifier;
    private final InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, KeyModifier.NONE, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, IKeyConflictContext conflictContext, InputConstants.Type type, int keyCode, String category) {
        this(name, conflictContext, KeyModifier.NONE, type, keyCode, category);
    }

    public KeyMapping(String name, IKeyConflictContext conflictContext, KeyModifier keyModifier, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.conflictContext = conflictContext;
        this.keyModifier = keyModifier;
        this.key = type.getOrCreate(keyCode);
        ALL.add(this);
    }

    /** A press of [key]: every mapping bound to it whose modifier is held counts one click. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : ALL) if (mapping.key == key && mapping.keyModifier.isActive(mapping.conflictContext)) mapping.clickCount++;
    }

    /** [key] held or let go: every mapping bound to it follows. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : ALL) if (mapping.key == key) mapping.setDown(down);
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isDown() { return isDown; }

    public void setDown(boolean down) { isDown = down; }

    public boolean isActiveAndMatches(InputConstants.Key keyCode) {
        return keyCode != InputConstants.UNKNOWN && keyCode.equals(key) && conflictContext.isActive() && keyModifier.isActive(conflictContext);
    }

    public InputConstants.Key getKey() { return key; }

    public String getName() { return name; }

    public KeyModifier getKeyModifier() { return keyModifier; }
}
