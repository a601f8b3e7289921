// Stand-in for Minecraft's Mth: only what this mod uses.
package net.minecraft.util;

public final class Mth {
    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    private Mth() {}
}
