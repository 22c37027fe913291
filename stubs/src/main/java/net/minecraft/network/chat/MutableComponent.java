// Stand-in for Minecraft's MutableComponent: only what this project calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style;

    MutableComponent(String contents, Style style) {
        this.contents = contents;
        this.style = style;
    }

    @Override public String contents() { return contents; }
    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(Component c) {
        siblings.add(c);
        return this;
    }

    public MutableComponent append(String text) { return append(Component.literal(text)); }

    public MutableComponent withStyle(Style s) { return setStyle(s); }

    public MutableComponent withStyle(UnaryOperator<Style> f) { return setStyle(f.apply(style)); }

    public MutableComponent withStyle(ChatFormatting... formats) {
        Style s = style;
        for (ChatFormatting f : formats) s = s.applyFormat(f);
        return setStyle(s);
    }

    public MutableComponent withColor(int rgb) { return setStyle(style.withColor(rgb)); }

    /**
     * Both kinds keep only a String, so a literal and a translatable component with the same
     * string are equal here; in Minecraft their contents differ in type.
     */
    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent c && c.contents.equals(contents) && c.style.equals(style) && c.siblings.equals(siblings);
    }
    @Override public int hashCode() { return contents.hashCode() * 31 + siblings.hashCode(); }
    @Override public String toString() { return getString(); }
}
