/*
 * Builds the collapsible header shown for a crate group, choosing its text and colors from the
 * crate's own items. getFormattedHeader tries, in order, a lore line beginning with season for
 * seasonal crates, a short or bracketed lore line mentioning a crate, fixed gradients for
 * concrete, terracotta and Halloween crates, a gradient from item name colors, and finally a plain
 * colored name. Lore and names come from RawDataParser applied to each item's raw data, and
 * applyGradient turns a color list into per-character colors.
 */
package com.solritec.itemdatabase.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

public record CrateEntry(
        int id,
        String name,
        String releaseDate,
        String urlTag,
        String crateType, // e.g. "Side" or "Seasonal"
        List<ItemEntry> items  // Contains all matched, parsed items belonging to this group
) {
    /**
     * Starts with a mutable empty list so matched items can be added after the crate is created.
     */
    public CrateEntry(int id, String name, String releaseDate, String urlTag, String crateType) {
        this(id, name, releaseDate, urlTag, crateType, new ArrayList<>());
    }

    /**
     * Formats text based on collapse states and side/season modes.
     */
    public Component getFormattedHeader(boolean isExpanded) {
        String arrow = isExpanded ? "§d▼ " : "§8▶ ";

        String cleanName = this.name;
        // Names mentioning eggnog or a christmas are shown as Christmas Crate in the
        // fixed-palette, gradient and fallback modes; the season check below still reads the
        // original name.
        if (cleanName.toLowerCase().contains("eggnog") || cleanName.toLowerCase().contains("a christmas")) {
            cleanName = "Christmas Crate";
        }

        // Without items there is no lore or name color to use, so the name goes out in gold (§6)
        // for Side crates and white (§f) otherwise.
        if (items == null || items.isEmpty()) {
            String fallbackColor = "Side".equalsIgnoreCase(this.crateType) ? "§6" : "§f";
            return Component.literal(arrow + fallbackColor + cleanName);
        }

        // --- MODE 1: SEASON CRATES (Grabs the first lore line starting with "season") ---
        if ("Seasonal".equalsIgnoreCase(this.crateType) || this.name.toLowerCase().startsWith("season")) {
            // Reached for Seasonal crates or names beginning with season; the first matching lore
            // line across all items is returned with its own styling, and if none matches control
            // falls through to the lore tag search.
            for (ItemEntry it : items) {
                if (it.rawData() == null || it.rawData().isBlank()) continue;
                List<Component> lore = RawDataParser.parseLore(it.rawData());

                for (Component line : lore) {
                    // Legacy § formatting codes are removed before the prefix test so a colored
                    // line still matches.
                    String plain = line.getString().replaceAll("(?i)§[0-9a-fk-or]", "").trim();
                    if (plain.toLowerCase().startsWith("season")) {
                        return Component.literal(arrow).append(line);
                    }
                }
            }
        }

        // --- MODE 2: CRATE NAME TAG IN LORE (Locates a short crate line or one with brackets ◄ ►) ---
        for (ItemEntry it : items) {
            if (it.rawData() == null || it.rawData().isBlank()) continue;

            List<Component> lore = RawDataParser.parseLore(it.rawData());
            for (Component line : lore) {
                String plain = line.getString().trim();
                String lower = plain.toLowerCase();

                // Skip mechanical effects and instructions
                if (plain.startsWith(">") || lower.startsWith("sneak") || lower.startsWith("grants") ||
                        lower.startsWith("emits") || lower.startsWith("immune") || lower.startsWith("chance")) {
                    continue;
                }

                // Target standard display tag shells containing crate text
                boolean hasCrateWord = lower.contains("crate") && !lower.contains("blossom crate");
                boolean hasBrackets = (plain.contains("▶") || plain.contains("►")) && (plain.contains("◀") || plain.contains("◄"));

                // A line qualifies if it mentions crate but not blossom crate, and either has
                // arrow brackets on both sides or is at most 24 characters long; lines starting
                // with >, sneak, grants, emits, immune or chance were already skipped.
                if (hasCrateWord && (hasBrackets || plain.length() <= 24)) {
                    // Rebuild the line part by part, keeping each part's style
                    MutableComponent banner = Component.empty();
                    // Each styled part is copied with its own style after dropping bracket and
                    // separator characters, so the banner keeps the lore's colors.
                    line.visit((style, text) -> {
                        // Strip bracket and separator symbols
                        String filtered = text.replaceAll("[▶◀►◄<>•|=]", "");
                        if (!filtered.isEmpty()) {
                            banner.append(Component.literal(filtered).setStyle(style));
                        }
                        return Optional.empty();
                    }, Style.EMPTY);

                    String trimmedPlain = banner.getString().trim();
                    // A banner under 3 characters after trimming, such as one made only of
                    // symbols, is rejected and the search moves on.
                    if (!trimmedPlain.isEmpty() && trimmedPlain.length() >= 3) {
                        return Component.literal(arrow).append(banner);
                    }
                }
            }
        }

        // --- MODE 3: FIXED PALETTES FOR KNOWN CRATES ---
        String lowerName = cleanName.toLowerCase();

        // These names get fixed palettes and fixed text instead of the crate's own name; Halloween
        // names containing 2022 skip this and use the item-derived gradient.
        if (lowerName.contains("concrete")) {
            List<TextColor> concretePalette = List.of(
                    TextColor.fromRgb(0x55FF55), // Green
                    TextColor.fromRgb(0xFF55FF), // Light purple
                    TextColor.fromRgb(0x55FFFF)  // Aqua
            );
            return Component.literal(arrow).append(applyGradient("CONCRETE CRATE", concretePalette));
        }

        if (lowerName.contains("terracotta")) {
            List<TextColor> terracottaPalette = List.of(
                    TextColor.fromRgb(0xFFAA00), // Gold
                    TextColor.fromRgb(0xFFFF55), // Yellow
                    TextColor.fromRgb(0xFF5555)  // Red
            );
            return Component.literal(arrow).append(applyGradient("TERRACOTTA CRATE", terracottaPalette));
        }

        if (lowerName.contains("halloween") && !lowerName.contains("2022")) {
            List<TextColor> halloweenPalette = List.of(
                    TextColor.fromRgb(0xFFAA00), // Gold
                    TextColor.fromRgb(0xFFFF55)  // Yellow
            );
            return Component.literal(arrow).append(applyGradient("Halloween Crate", halloweenPalette));
        }

        // --- UNIVERSAL DYNAMIC GRADIENT MECHANISM (For all other custom themed crates) ---
        List<TextColor> palette = new ArrayList<>();
        // Collects colors from item custom names, stopping after the first item that brings the
        // palette to two or more; one item can add more than two.
        for (ItemEntry it : items) {
            if (it.rawData() == null || it.rawData().isBlank()) continue;

            Component nameComp = RawDataParser.parseCustomName(it.rawData(), "");
            nameComp.visit((style, text) -> {
                if (style.getColor() != null && !text.isBlank()) {
                    int val = style.getColor().getValue();
                    int r = (val >> 16) & 0xFF;
                    int g = (val >> 8) & 0xFF;
                    int b = val & 0xFF;

                    // Dark colors are skipped: 0x0000AA sums to 170 and is kept, while 0x222222
                    // sums to 102 and is dropped.
                    if ((r + g + b) > 120) {
                        // Only consecutive repeats are removed, so A, B, A stays three entries.
                        if (palette.isEmpty() || !palette.get(palette.size() - 1).equals(style.getColor())) {
                            palette.add(style.getColor());
                        }
                    }
                }
                return Optional.empty();
            }, Style.EMPTY);

            if (palette.size() >= 2) break;
        }

        if (!palette.isEmpty()) {
            return Component.literal(arrow).append(applyGradient(cleanName, palette));
        }

        String fallbackColor = "Side".equalsIgnoreCase(this.crateType) ? "§6" : "§f";
        return Component.literal(arrow + fallbackColor + cleanName);
    }

    private static Component applyGradient(String text, List<TextColor> palette) {
        if (palette.isEmpty()) return Component.literal(text);
        // One color or one character needs no interpolation, and this also keeps len - 1 below
        // from being zero.
        if (palette.size() == 1 || text.length() <= 1) {
            return Component.literal(text).setStyle(Style.EMPTY.withColor(palette.get(0)));
        }

        MutableComponent comp = Component.empty();
        int len = text.length();
        for (int i = 0; i < len; i++) {
            // Each character's position maps onto the palette: for CONCRETE CRATE (14 characters,
            // 3 colors) character 0 is green, character 13 gives scaled 2.0 so idx and nextIdx are
            // both 2 and it is aqua, and character 7 gives scaled about 1.08, mostly light purple.
            float progress = (float) i / (len - 1);
            float scaled = progress * (palette.size() - 1);
            int idx = (int) scaled;
            int nextIdx = Math.min(idx + 1, palette.size() - 1);
            float factor = scaled - idx;

            int c1 = palette.get(idx).getValue();
            int c2 = palette.get(nextIdx).getValue();

            // Channels are interpolated then truncated: for the Halloween gradient at character 7
            // of 15, factor 0.5 turns gold 0xFFAA00 and yellow 0xFFFF55 into red 255, green 212
            // and blue 42.
            int r = (int) (((c1 >> 16) & 0xFF) + (((c2 >> 16) & 0xFF) - ((c1 >> 16) & 0xFF)) * factor);
            int g = (int) (((c1 >> 8) & 0xFF) + (((c2 >> 8) & 0xFF) - ((c1 >> 8) & 0xFF)) * factor);
            int b = (int) ((c1 & 0xFF) + ((c2 & 0xFF) - (c1 & 0xFF)) * factor);
            comp.append(Component.literal(String.valueOf(text.charAt(i)))
                    .setStyle(Style.EMPTY.withColor(TextColor.fromRgb((r << 16) | (g << 8) | b))));
        }
        return comp;
    }
}
