/*
 * Builds the display header for a miscellaneous item group. It uses a per-character colour
 * gradient when a palette can be found, and otherwise a single legacy-coded colour chosen by group
 * type. getFormattedHeader asks findThemePalette for colours. That method tries name keyword
 * presets, then crates in DatabaseManager.CRATES whose cleaned name appears in the group name,
 * then the custom names of the group's own items. Any non-empty result goes to applyGradient.
 */
package com.solritec.itemdatabase.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/**
 * Represents a miscellaneous group (e.g., event, furniture, voucher).
 */
public record MiscGroupEntry(
        int id,
        String name,
        String groupType,
        String urlTag,
        String releaseDate,
        List<ItemEntry> items
) {

    /**
     * Starts the group with an empty mutable ArrayList so items can be appended after
     * construction.
     */
    public MiscGroupEntry(int id, String name, String groupType, String urlTag, String releaseDate) {
        this(id, name, groupType, urlTag, releaseDate, new ArrayList<>());
    }

    /**
     * Gets the appropriately styled header component based on the group's name and type.
     */
    public Component getFormattedHeader() {
        // Try to find a thematic color palette from name presets, crates and the group's items
        List<TextColor> palette = findThemePalette();
        // Any non-empty palette wins over the type colour, even a single colour, which
        // applyGradient then paints across the whole name.
        if (!palette.isEmpty()) {
            return applyGradient(name, palette);
        }

        // A null group type becomes an empty string and falls to the default branch. Matching is
        // case-insensitive, so "Voucher" and "voucher" get the same colour.
        String defaultColor = switch (groupType != null ? groupType.toLowerCase() : "") {
            case "furniture" -> "§a"; // Green
            case "voucher" -> "§b";   // Aqua
            case "event" -> "§6";     // Gold
            default -> "§d";          // Light Purple fallback
        };
        return Component.literal(defaultColor + name);
    }

    private List<TextColor> findThemePalette() {
        List<TextColor> colors = new ArrayList<>();
        // The name must be non-null here. En and em dashes become hyphens so that dash style does
        // not affect matching. The first matching preset returns at once, so a name containing
        // both "halloween" and "fable" gets the halloween colours.
        String lowerName = name.toLowerCase().replace("–", "-").replace("—", "-").trim();

        // 1. Hardcoded Theme Presets
        if (lowerName.contains("odyssey ii") || lowerName.contains("odyssey 2") || lowerName.contains("odyssey")) {
            // Yellow -> Gold -> Red
            return List.of(TextColor.fromRgb(0xFFFF55), TextColor.fromRgb(0xFFAA00), TextColor.fromRgb(0xFF5555));
        } else if (lowerName.contains("christmas") || lowerName.contains("xmas") || lowerName.contains("winter")) {
            // Red -> Green
            return List.of(TextColor.fromRgb(0xFF5555), TextColor.fromRgb(0x55FF55));
        } else if (lowerName.contains("halloween") || lowerName.contains("spooky")) {
            // Orange -> Yellow
            return List.of(TextColor.fromRgb(0xFFAA00), TextColor.fromRgb(0xFFFF55));
        } else if (lowerName.contains("enchanted")) {
            // Green -> Pale Green
            return List.of(TextColor.fromRgb(0x55FF55), TextColor.fromRgb(0xAAFFAA));
        } else if (lowerName.contains("fable")) {
            // Pink -> Aqua
            return List.of(TextColor.fromRgb(0xFFAAFF), TextColor.fromRgb(0x55FFFF));
        } else if (lowerName.contains("infinity")) {
            // Blue -> Aqua
            return List.of(TextColor.fromRgb(0x5555FF), TextColor.fromRgb(0x55FFFF));
        } else if (lowerName.contains("chronopunk")) {
            // Cyan-Blue -> Orange
            return List.of(TextColor.fromRgb(0x55FFFF), TextColor.fromRgb(0xFFAA00));
        } else if (lowerName.contains("labubu")) {
            // Pink -> Pale Yellow
            return List.of(TextColor.fromRgb(0xFFAACC), TextColor.fromRgb(0xFFFF88));
        }

        // 2. Cross-Reference with the crates in the CRATES map
        for (CrateEntry crate : DatabaseManager.CRATES.values()) {
            String crateName = crate.name().toLowerCase();
            // Normalize crate name (remove seasonal labels) to check for deep matches
            String cleanedCrate = crateName.replaceAll("(?i)season\\s*\\d+:?", "").trim();
            // A crate named only "Season 4:" cleans to an empty string, and contains("") is true
            // for every name, so the emptiness check keeps it from matching every group. Example:
            // "Season 2: Mystic Crate" cleans to "mystic crate".
            if (!cleanedCrate.isEmpty() && lowerName.contains(cleanedCrate)) {
                for (ItemEntry it : crate.items()) {
                    if (it.rawData() != null && !it.rawData().isBlank()) {
                        List<Component> lore = RawDataParser.parseLore(it.rawData());
                        for (Component line : lore) {
                            // Legacy section-sign codes are stripped so that only the plain words
                            // are compared with the cleaned crate name.
                            String plain = line.getString().replaceAll("(?i)§[0-9a-fk-or]", "").toLowerCase();
                            if (plain.contains(cleanedCrate) || plain.startsWith("season")) {
                                // Scan the formatting style visitor for all unique colors used throughout the line
                                line.visit((style, text) -> {
                                    if (style.getColor() != null && !text.isBlank()) {
                                        // Only a repeat of the last added colour is skipped. So
                                        // red, red, green gives [red, green], while red, green,
                                        // red keeps all three.
                                        if (colors.isEmpty() || !colors.get(colors.size() - 1).equals(style.getColor())) {
                                            colors.add(style.getColor());
                                        }
                                    }
                                    // Returning an empty Optional tells the visitor to continue,
                                    // so every styled segment of the line is seen.
                                    return Optional.empty();
                                }, Style.EMPTY);
                                // Colours from earlier lines and crates stay in the shared list,
                                // so the two colours may come from different lines. The search
                                // stops as soon as two are collected.
                                if (colors.size() >= 2) {
                                    return colors;
                                }
                            }
                        }
                    }
                }
            }
        }

        // 3. Fallback: Scan the custom names of this group's items to build a dynamic gradient palette
        if (items != null && !items.isEmpty()) {
            for (ItemEntry it : items) {
                if (it.rawData() != null && !it.rawData().isBlank()) {
                    Component nameComp = RawDataParser.parseCustomName(it.rawData(), "");
                    // Scan the formatting style visitor for unique colors
                    nameComp.visit((style, text) -> {
                        if (style.getColor() != null && !text.isBlank()) {
                            if (colors.isEmpty() || !colors.get(colors.size() - 1).equals(style.getColor())) {
                                colors.add(style.getColor());
                            }
                        }
                        return Optional.empty();
                    }, Style.EMPTY);
                    if (colors.size() >= 2) {
                        return colors; // Found at least two colors
                    }
                }
            }
        }

        // The result may be empty, or hold a single colour when no source supplied two; the caller
        // treats empty as no theme.
        return colors;
    }

    private static Component applyGradient(String text, List<TextColor> palette) {
        if (palette.isEmpty()) return Component.literal(text);
        // A one-character name would make len - 1 zero in the progress division below, so it takes
        // the first palette colour instead.
        if (palette.size() == 1 || text.length() <= 1) {
            return Component.literal(text).setStyle(Style.EMPTY.withColor(palette.get(0)));
        }

        MutableComponent comp = Component.empty();
        int len = text.length();
        for (int i = 0; i < len; i++) {
            // Example with "ABC" and palette [0xFF5555, 0x55FF55]: i=1 gives progress 0.5, idx 0
            // and factor 0.5. Red is then 255 + (85 - 255) * 0.5 = 170, green 170 and blue 85,
            // giving 0xAAAA55. At i=2 scaled is 1, which lands exactly on the last colour.
            float progress = (float) i / (len - 1);
            // Linear interpolation across the color palette
            float scaled = progress * (palette.size() - 1);
            int idx = (int) scaled;
            // On the last character scaled equals palette.size() - 1, so the clamp keeps nextIdx
            // inside the palette; factor is then 0.
            int nextIdx = Math.min(idx + 1, palette.size() - 1);
            float factor = scaled - idx;

            int c1 = palette.get(idx).getValue();
            int c2 = palette.get(nextIdx).getValue();

            // Each channel is interpolated on its own and truncated by the int cast. It stays
            // within 0 to 255 because factor lies in [0, 1).
            int r = (int) (((c1 >> 16) & 0xFF) + (((c2 >> 16) & 0xFF) - ((c1 >> 16) & 0xFF)) * factor);
            int g = (int) (((c1 >> 8) & 0xFF) + (((c2 >> 8) & 0xFF) - ((c1 >> 8) & 0xFF)) * factor);
            int b = (int) ((c1 & 0xFF) + ((c2 & 0xFF) - (c1 & 0xFF)) * factor);

            int rgb = (r << 16) | (g << 8) | b;
            comp.append(Component.literal(String.valueOf(text.charAt(i)))
                    .setStyle(Style.EMPTY.withColor(TextColor.fromRgb(rgb))));
        }
        return comp;
    }
}
