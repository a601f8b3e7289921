package com.solritec.itemdatabase.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/**
 * Parses Minecraft item formatting components from an item's raw data string.
 *
 * <p>Supports parsing:
 * <ul>
 *   <li>{@code minecraft:custom_name} components</li>
 *   <li>{@code minecraft:lore} components</li>
 * </ul>
 */
public class RawDataParser {

    /**
     * Parses the custom name text component from a raw_data string.
     *
     * @param rawDataJson JSON string representation of the item components
     * @param fallback    Name to return when custom name is missing
     * @return Formatted {@link Component}
     */
    public static Component parseCustomName(String rawDataJson, String fallback) {
        // Blank or missing data falls straight back to the given literal without parsing.
        if (rawDataJson == null || rawDataJson.isBlank()) {
            return Component.literal(fallback);
        }

        try {
            JsonObject root = JsonParser.parseString(rawDataJson).getAsJsonObject();
            JsonObject components = root.getAsJsonObject("components");
            if (components != null && components.has("minecraft:custom_name")) {
                return parseTextComponent(components.get("minecraft:custom_name"));
            }
        } catch (Exception ignored) {}

        return Component.literal(fallback);
    }

    /**
     * Parses the lore component lines from a raw_data string.
     *
     * @param rawDataJson JSON string representation of the item components
     * @return List of formatted {@link Component} lines
     */
    public static List<Component> parseLore(String rawDataJson) {
        List<Component> lines = new ArrayList<>();
        if (rawDataJson == null || rawDataJson.isBlank()) {
            return lines;
        }

        try {
            JsonObject root = JsonParser.parseString(rawDataJson).getAsJsonObject();
            JsonObject components = root.getAsJsonObject("components");
            if (components != null && components.has("minecraft:lore")) {
                // If "minecraft:lore" is not an array, the getter throws and the catch returns the
                // lines parsed so far, which here means an empty list.
                JsonArray loreArray = components.getAsJsonArray("minecraft:lore");
                for (JsonElement lineElem : loreArray) {
                    lines.add(parseTextComponent(lineElem));
                }
            }
        } catch (Exception ignored) {}

        return lines;
    }

    /**
     * Recursively parses a Minecraft text component JSON element into formatted chat components.
     */
    public static MutableComponent parseTextComponent(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return Component.empty();
        }

        if (element.isJsonPrimitive()) {
            String str = element.getAsString();
            
            // Check if it's a JSON string representation
            if (str.trim().startsWith("{") && str.trim().endsWith("}")) {
                try {
                    JsonElement inner = JsonParser.parseString(str);
                    // Only an inner object is reparsed; any other valid JSON inside the braces
                    // stays as literal text.
                    if (inner.isJsonObject()) {
                        return parseTextComponent(inner);
                    }
                } catch (Exception ignored) {
                    // Not valid JSON, fall through to literal text
                }
            }
            
            // Convert &-style formatting codes to official §-codes
            str = str.replace('&', '§');
            return Component.literal(str);
        }

        if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            String text = "";
            
            if (obj.has("text")) {
                // Convert &-style color/formatting codes inside JSON text fields
                text = obj.get("text").getAsString().replace('&', '§');
            }
            
            MutableComponent comp = Component.literal(text);

            // Parse style properties
            Style style = Style.EMPTY;

            if (obj.has("color")) {
                String colorStr = obj.get("color").getAsString();
                // Accepts named colors and hex forms; unknown values leave the style uncolored
                // rather than failing.
                TextColor color = TextColor.parseColor(colorStr).result().orElse(null);
                if (color != null) {
                    style = style.withColor(color);
                }
            }

            if (obj.has("bold")) {
                style = style.withBold(obj.get("bold").getAsBoolean());
            }
            if (obj.has("italic")) {
                style = style.withItalic(obj.get("italic").getAsBoolean());
            }
            if (obj.has("underlined")) {
                style = style.withUnderlined(obj.get("underlined").getAsBoolean());
            }
            if (obj.has("strikethrough")) {
                style = style.withStrikethrough(obj.get("strikethrough").getAsBoolean());
            }
            if (obj.has("obfuscated")) {
                style = style.withObfuscated(obj.get("obfuscated").getAsBoolean());
            }

            comp.setStyle(style);

            // Append extra child components, each parsed recursively
            if (obj.has("extra") && obj.get("extra").isJsonArray()) {
                JsonArray extraArray = obj.getAsJsonArray("extra");
                for (JsonElement extraElem : extraArray) {
                    // Children are added as siblings and inherit this style, so their colors show
                    // up when the component is visited.
                    comp.append(parseTextComponent(extraElem));
                }
            }

            return comp;
        }

        // Top-level arrays and other elements produce nothing visible.
        return Component.empty();
    }

    /**
     * Extracts a themed header (e.g. a "Season ..." line) from the lore of an item,
     * or falls back to custom name/item title.
     */
    public static Component extractThematicHeader(String rawDataJson, String fallbackTitle) {
        if (rawDataJson == null || rawDataJson.isBlank()) {
            return Component.literal(fallbackTitle);
        }

        try {
            List<Component> lore = parseLore(rawDataJson);
            Component specificCrateBanner = null;
            
            for (Component line : lore) {
                String plain = line.getString().trim();
                // Colour codes are left out of the checks, so a coded line still counts.
                String lower = plain.replaceAll("(?i)§[0-9a-fk-or]", "").trim().toLowerCase();
                
                // Best match: a lore line starting with 'season'
                if (lower.startsWith("season")) {
                    return line;
                }
                
                // Save specific crate banner header: contains "crate" and has directional marker (▶, ►, or •)
                if (lower.contains("crate") && (plain.contains("▶") || plain.contains("►") || plain.contains("•"))) {
                    // A later non-Blossom banner always replaces an earlier one, so the last such
                    // line wins. A Blossom banner is only used when nothing else has been stored
                    // yet.
                    if (!lower.contains("blossom crate")) {
                        // The bullet "•" qualifies a line but is not stripped here; only the arrow
                        // characters are.
                        String cleaned = plain.replaceAll("[▶◀►◄]", "").trim();
                        specificCrateBanner = Component.literal("§d" + cleaned);
                    } else if (specificCrateBanner == null) {
                        // Fallback to Blossom Crate if no other specific crate is found
                        String cleaned = plain.replaceAll("[▶◀►◄]", "").trim();
                        specificCrateBanner = Component.literal("§d" + cleaned);
                    }
                }
            }
            
            if (specificCrateBanner != null) {
                return specificCrateBanner;
            }
            
            // Secondary match: lines starting with a decorative icon (✦, ❀, ★)
            for (Component line : lore) {
                String plain = line.getString().replaceAll("(?i)§[0-9a-fk-or]", "").trim();
                if (plain.startsWith("✦") || plain.startsWith("❀") || plain.startsWith("★")) {
                    return line;
                }
            }

            // Fallback to custom name
            Component customName = parseCustomName(rawDataJson, "");
            // Returning "" from parseCustomName is how a missing name is detected, because the
            // fallback is blank.
            if (customName != null && !customName.getString().isBlank()) {
                return customName;
            }
        } catch (Exception ignored) {}

        return Component.literal(fallbackTitle);
    }
}
