/*
 * Checks how RawDataParser reads an item's raw component JSON into text: the custom name, the lore
 * lines and a thematic header chosen from them. rawData and pieces are shared with HeaderTest for
 * building the input and comparing styled output.
 */
package com.solritec.itemdatabase.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import org.junit.jupiter.api.Test;

class RawDataParserTest {

    /** Item raw data with this custom name (JSON, or null for none) and these lore lines (JSON each). */
    static String rawData(String customName, String... lore) {
        JsonObject components = new JsonObject();
        if (customName != null) components.add("minecraft:custom_name", JsonParser.parseString(customName));
        JsonArray loreArray = new JsonArray();
        for (String line : lore) loreArray.add(JsonParser.parseString(line));
        // The lore array is always added, empty when no lines are given.
        components.add("minecraft:lore", loreArray);
        JsonObject root = new JsonObject();
        root.add("components", components);
        return root.toString();
    }

    /** Each visited non-empty piece as "#RRGGBB text", with "!" after the colour when bold. */
    static List<String> pieces(Component component) {
        List<String> out = new ArrayList<>();
        // Returning empty keeps the visit going, so every piece is collected; an unset colour
        // prints as "null".
        component.visit((style, text) -> {
            if (!text.isEmpty()) out.add(style.getColor() + (style.isBold() ? "!" : "") + " " + text);
            return Optional.empty();
        }, Style.EMPTY);
        return out;
    }

    @Test
    void customNameKeepsColoursBoldAndExtraAndTurnsAmpersandCodes() {
        String raw = rawData("{\"text\": \"\", \"bold\": true, \"extra\": [{\"text\": \"Petal \", \"color\": \"light_purple\"},"
                + " {\"text\": \"&lBlade\", \"color\": \"#FFAACC\", \"bold\": false}]}");
        Component name = RawDataParser.parseCustomName(raw, "Fallback");
        assertEquals("Petal §lBlade", name.getString());
        // The parent's bold carries to "Petal " but not to the piece that sets it false; "&l"
        // turns into "§l" text, not into a bold style.
        assertEquals(List.of("#FF55FF! Petal ", "#FFAACC §lBlade"), pieces(name));

        // A name given as a JSON string holding JSON is read as that JSON.
        String quoted = rawData("\"{\\\"text\\\": \\\"Hi\\\", \\\"color\\\": \\\"red\\\"}\"");
        assertEquals(List.of("#FF5555 Hi"), pieces(RawDataParser.parseCustomName(quoted, "Fallback")));
        // A missing name or unparsable raw data gives the fallback as plain text.
        assertEquals("Fallback", RawDataParser.parseCustomName(rawData(null), "Fallback").getString());
        assertEquals("Fallback", RawDataParser.parseCustomName("not json", "Fallback").getString());
    }

    @Test
    void loreGivesOneComponentALine() {
        List<Component> lore = RawDataParser.parseLore(
                rawData(null, "{\"text\": \"Season 3\", \"color\": \"gold\"}", "\"&7Plain line\"", "{\"text\": \"x\", \"color\": \"nocolour\"}"));
        assertEquals(List.of("Season 3", "§7Plain line", "x"), lore.stream().map(Component::getString).toList());
        assertEquals(List.of("#FFAA00 Season 3"), pieces(lore.get(0)));
        // An unknown colour name leaves the line uncoloured but keeps its text.
        assertEquals(List.of("null x"), pieces(lore.get(2)));
        assertTrue(RawDataParser.parseLore("").isEmpty());
    }

    @Test
    void thematicHeaderPrefersSeasonThenBannerThenIconThenName() {
        String banner = "\"▶ Frost Crate ◀\"";
        String blossom = "\"• Blossom Crate •\"";
        String icon = "\"✦ Winter relic\"";
        String name = "{\"text\": \"Frost Bow\"}";
        // A "Season" line wins even when the icon and banner lines come before it.
        assertEquals("Season 2: Frost",
                RawDataParser.extractThematicHeader(rawData(name, icon, banner, "\"Season 2: Frost\""), "T").getString());
        // A ▶ ◀ banner outranks an earlier • line and loses its arrows, showing in §d.
        assertEquals("§dFrost Crate", RawDataParser.extractThematicHeader(rawData(name, blossom, banner, icon), "T").getString());
        // Without a banner, a • line is kept whole in §d and still beats the ✦ icon line.
        assertEquals("§d• Blossom Crate •", RawDataParser.extractThematicHeader(rawData(name, blossom, icon), "T").getString());
        assertEquals("✦ Winter relic", RawDataParser.extractThematicHeader(rawData(name, icon), "T").getString());
        // A colour code before the word or the icon still counts.
        assertEquals("§6Season 2: Frost", RawDataParser.extractThematicHeader(rawData(name, icon, "\"&6Season 2: Frost\""), "T").getString());
        assertEquals("§b✦ Winter relic", RawDataParser.extractThematicHeader(rawData(name, "\"&b✦ Winter relic\""), "T").getString());
        // With none of these markers the custom name is used, and with no name the given fallback.
        assertEquals("Frost Bow", RawDataParser.extractThematicHeader(rawData(name, "\"Just lore\""), "T").getString());
        assertEquals("T", RawDataParser.extractThematicHeader(rawData(null, "\"Just lore\""), "T").getString());
    }
}
