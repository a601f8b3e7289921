// Stand-in for Minecraft's TextColor: only what this mod and the host stand-in use.
package net.minecraft.network.chat;

import com.mojang.serialization.DataResult;

import java.util.List;
import java.util.Locale;

/** An RGB text colour; two colours are equal when their values are. */
public final class TextColor {
    /** The sixteen chat colours, in the order of their legacy § codes 0-9 and a-f. */
    private static final List<String> NAMES = List.of("black", "dark_blue", "dark_green", "dark_aqua", "dark_red",
            "dark_purple", "gold", "gray", "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white");
    private static final int[] VALUES = {0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};

    private final int value;

    private TextColor(int value) {
        this.value = value & 0xFFFFFF;
    }

    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb);
    }

    /** The colour of a legacy code character (0-9, a-f), or null for any other character. */
    public static TextColor fromLegacyCode(char code) {
        int index = Character.digit(code, 16);
        return index < 0 ? null : new TextColor(VALUES[index]);
    }

    /** Accepts "#RRGGBB" and the sixteen named chat colours; anything else is an error. */
    public static DataResult<TextColor> parseColor(String color) {
        if (color == null) return DataResult.error("No colour given");
        if (color.startsWith("#") && color.length() == 7) {
            try {
                return DataResult.success(fromRgb(Integer.parseInt(color.substring(1), 16)));
            } catch (NumberFormatException e) {
                return DataResult.error("Invalid colour: " + color);
            }
        }
        int index = NAMES.indexOf(color.toLowerCase(Locale.ROOT));
        return index < 0 ? DataResult.error("Unknown colour: " + color) : DataResult.success(fromRgb(VALUES[index]));
    }

    public int getValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TextColor color && color.value == value;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(value);
    }

    @Override
    public String toString() {
        // Every colour prints as "#RRGGBB" here, unlike Minecraft, which prints the name of a
        // colour parsed from one.
        return String.format("#%06X", value);
    }
}
