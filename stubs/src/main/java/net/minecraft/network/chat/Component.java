// Stand-in for Minecraft's Component: only what this project calls.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    /** The literal text, or the translation key of a translatable component. */
    String contents();

    Style getStyle();

    List<Component> getSiblings();

    default String getString() {
        StringBuilder out = new StringBuilder(contents());
        for (Component c : getSiblings()) out.append(c.getString());
        return out.toString();
    }

    default MutableComponent copy() {
        MutableComponent copy = new MutableComponent(contents(), getStyle());
        for (Component c : getSiblings()) copy.append(c.copy());
        return copy;
    }

    default MutableComponent plainCopy() { return new MutableComponent(contents(), getStyle()); }

    static MutableComponent literal(String text) { return new MutableComponent(text, Style.EMPTY); }

    static MutableComponent empty() { return literal(""); }

    static MutableComponent translatable(String key) { return new MutableComponent(key, Style.EMPTY); }

    /**
     * The arguments are dropped, whereas Minecraft keeps them for the translation, so getString
     * here yields only the key.
     */
    static MutableComponent translatable(String key, Object... args) { return translatable(key); }

    static Component nullToEmpty(String text) { return text == null ? empty() : literal(text); }
}
