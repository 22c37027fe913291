// Stand-in for Minecraft's Font: only what this project calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** A fixed-width font: every shown character is [CHAR_WIDTH] pixels wide; § codes take no room. */
public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        // Every visible character counts six pixels; Minecraft sums each glyph's own width.
        return visible(text).length() * CHAR_WIDTH;
    }

    /** Word-wraps [text] into lines at most [maxWidth] pixels wide. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && width(candidate) > maxWidth) {
                    // Styles are dropped here and a word wider than maxWidth is never broken,
                    // unlike Minecraft.
                    lines.add(FormattedCharSequence.forward(line.toString(), Style.EMPTY));
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(candidate);
                }
            }
            lines.add(FormattedCharSequence.forward(line.toString(), Style.EMPTY));
        }
        return lines;
    }

    private static String visible(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00A7' && i + 1 < text.length()) i++;
            else out.append(c);
        }
        return out.toString();
    }
}
