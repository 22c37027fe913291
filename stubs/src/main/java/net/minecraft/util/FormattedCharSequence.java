// Stand-in for Minecraft's FormattedCharSequence: only what this project calls.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** A line of styled text ready to draw; toString gives its characters. */
public interface FormattedCharSequence {
    static FormattedCharSequence forward(String text, Style style) {
        // Unlike Minecraft, the style is dropped.
        return new FormattedCharSequence() {
            @Override public String toString() { return text; }
        };
    }
}
