// Stand-in for Minecraft's InputConstants: only what this project calls.
package com.mojang.blaze3d.platform;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.lwjgl.glfw.GLFW;

/** Key codes and keys; which keys are held is kept here instead of asking GLFW. */
public final class InputConstants {
    public static final int KEY_M = GLFW.GLFW_KEY_M;
    public static final int KEY_T = GLFW.GLFW_KEY_T;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_UNKNOWN);

    private static final Set<Integer> DOWN = ConcurrentHashMap.newKeySet();

    private InputConstants() {}

    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == GLFW.GLFW_KEY_UNKNOWN ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

    /**
     * The window is ignored and the answer comes from setKeyDown, whereas Minecraft asks GLFW for
     * the key's state in that window.
     */
    public static boolean isKeyDown(long window, int key) {
        return DOWN.contains(key);
    }

    /** Marks [key] held or let go (what GLFW reports in the real client). */
    public static void setKeyDown(int key, boolean down) {
        if (down) DOWN.add(key); else DOWN.remove(key);
    }

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String name;
        private final Map<Integer, Key> keys = new ConcurrentHashMap<>();

        Type(String name) {
            this.name = name;
        }

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(name + "." + v, this, v));
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() { return type; }
        public int getValue() { return value; }
        public String getName() { return name; }

        @Override public String toString() { return name; }
    }
}
