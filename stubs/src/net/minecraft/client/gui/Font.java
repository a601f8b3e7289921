// Stand-in for Minecraft's Font: only what this mod and the host stand-in use.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.FormattedCharSequence;

/** A fixed-width font: 6 units a visible character; a § and the character after it have no width. */
public class Font {
    /**
     * Bold counts the same here, though the game's bold glyphs are one unit wider and its glyph
     * widths vary.
     */
    public static final int CHAR_WIDTH = 6;

    /** One visible character, with its piece's style and the § codes in force before it in that piece. */
    private record Glyph(Style style, char c, String codes) {}

    public int width(String text) {
        int visible = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '§' && i + 1 < text.length()) i++;
            else visible++;
        }
        return visible * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    /** Wraps at spaces into lines no wider than maxWidth; a word longer than a line is cut. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<Glyph> glyphs = glyphs(text);
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        while (start < glyphs.size()) {
            int end = Math.min(glyphs.size(), start + perLine);
            int next = end;
            if (end < glyphs.size()) {
                int space = end;
                while (space > start && glyphs.get(space).c() != ' ') space--;
                if (space > start) {
                    end = space;
                    next = space + 1;
                }
            }
            lines.add(new FormattedCharSequence(build(glyphs, start, end)));
            start = next;
        }
        return lines;
    }

    /** The longest start of the text that fits in maxWidth. */
    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        List<Glyph> glyphs = glyphs(text);
        return build(glyphs, 0, Math.min(glyphs.size(), Math.max(0, maxWidth / CHAR_WIDTH)));
    }

    private static List<Glyph> glyphs(FormattedText text) {
        List<Glyph> glyphs = new ArrayList<>();
        text.visit((style, piece) -> {
            String codes = "";
            for (int i = 0; i < piece.length(); i++) {
                char c = piece.charAt(i);
                if (c == '§' && i + 1 < piece.length()) {
                    char code = piece.charAt(++i);
                    // A colour or reset code starts over; a format code adds to those in force.
                    codes = (TextColor.fromLegacyCode(code) != null || code == 'r' ? "" : codes) + "§" + code;
                } else {
                    glyphs.add(new Glyph(style, c, codes));
                }
            }
            return Optional.empty();
        }, Style.EMPTY);
        return glyphs;
    }

    private static MutableComponent build(List<Glyph> glyphs, int from, int to) {
        MutableComponent line = Component.empty();
        int i = from;
        while (i < to) {
            Glyph first = glyphs.get(i);
            StringBuilder run = new StringBuilder(first.codes());
            while (i < to && glyphs.get(i).style() == first.style() && glyphs.get(i).codes().equals(first.codes())) {
                run.append(glyphs.get(i++).c());
            }
            line.append(Component.literal(run.toString()).setStyle(first.style()));
        }
        return line;
    }
}
