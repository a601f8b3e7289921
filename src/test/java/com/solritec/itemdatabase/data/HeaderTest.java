/*
 * Checks the coloured headers of crates and misc groups, comparing each visited piece as "colour
 * text". A crate header begins with a §d ▼ when expanded and a §8 ▶ when collapsed, and its text
 * comes from item lore, a name gradient or a fixed name. A misc group header takes its colours
 * from the crate with the same id when one exists, and otherwise from its group type. CRATES is
 * cleared before each test, so only crates a test adds are matched.
 */
package com.solritec.itemdatabase.data;

import static com.solritec.itemdatabase.data.RawDataParserTest.pieces;
import static com.solritec.itemdatabase.data.RawDataParserTest.rawData;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HeaderTest {

    @BeforeEach
    void noCrates() {
        DatabaseManager.CRATES.clear();
    }

    private static ItemEntry item(String rawData) {
        // Only the raw data varies between test items; the other arguments are fixed.
        return ItemEntry.of("1", "Item", "", rawData, "png", "1", null, "", "", "1", "", true, List.of());
    }

    private static CrateEntry crate(String name, String type, String... rawData) {
        CrateEntry crate = new CrateEntry(1, name, "", "", type);
        for (String raw : rawData) crate.items().add(item(raw));
        return crate;
    }

    /**
     * Index 1 skips the arrow prefix, which is piece 0.
     */
    private static String first(Component header) {
        return pieces(header).get(1);
    }

    private static String last(Component header) {
        List<String> all = pieces(header);
        return all.get(all.size() - 1);
    }

    @Test
    void crateHeaders() {
        Component season = crate("Spring", "Seasonal", rawData(null, "\"Grants speed\"", "{\"text\": \"Season 4: Spring\", \"color\": \"green\"}"))
                .getFormattedHeader(true);
        // The "Season" lore line is used with its own colour: green is #55FF55, and an &a code
        // becomes §a.
        assertEquals(List.of("null §d▼ ", "#55FF55 Season 4: Spring"), pieces(season));
        assertEquals("§d▼ §aSeason 4: Spring", crate("Spring", "Seasonal", rawData(null, "\"Grants speed\"", "\"&aSeason 4: Spring\""))
                .getFormattedHeader(true).getString());

        Component banner = crate("Frostbite Crate", "Side", rawData(null, "{\"text\": \"\", \"extra\": ["
                + "{\"text\": \"► \", \"color\": \"dark_gray\"}, {\"text\": \"Frostbite Crate\", \"color\": \"aqua\"},"
                + " {\"text\": \" ◄\", \"color\": \"dark_gray\"}]}")).getFormattedHeader(false);
        // The banner's ► and ◄ are dropped, and each keeps a dark grey space with the crate name
        // in aqua between them.
        assertEquals(List.of("null §8▶ ", "#555555  ", "#55FFFF Frostbite Crate", "#555555  "), pieces(banner));

        Component concrete = crate("Concrete Crate", "Misc", rawData(null)).getFormattedHeader(false);
        // substring(4) skips the four-character "§8▶ " prefix; with no lore the name is
        // upper-cased and each letter shaded from green #55FF55 to aqua #55FFFF.
        assertEquals("CONCRETE CRATE", concrete.getString().substring(4));
        assertEquals("#55FF55 C", first(concrete));
        assertEquals("#55FFFF E", last(concrete));

        Component gradient = crate("Mystic", "Misc",
                rawData("{\"text\": \"Dark\", \"color\": \"#202020\"}"),
                rawData("{\"text\": \"A\", \"color\": \"red\", \"extra\": [{\"text\": \"B\", \"color\": \"blue\"}]}")).getFormattedHeader(false);
        // The first item's #202020 name does not show; the second item's red and blue span
        // "Mystic", each channel moving 0x22 per letter (FF, DD, BB, 99, 77, 55).
        assertEquals(List.of("null §8▶ ", "#FF5555 M", "#DD5577 y", "#BB5599 s", "#9955BB t", "#7755DD i", "#5555FF c"), pieces(gradient));

        // This crate name gets a fixed gold title, even with no items.
        assertEquals("§8▶ §6Christmas Crate", crate("Eggnog Delight", "Side").getFormattedHeader(false).getString());
        // Lore with no colour leaves the name in §f.
        assertEquals("§d▼ §fPlain", crate("Plain", "Misc", rawData(null, "\"no colour here\"")).getFormattedHeader(true).getString());
    }

    @Test
    void miscGroupHeaders() {
        // An "Event" group's first letter is gold #FFAA00.
        Component halloween = new MiscGroupEntry(1, "Halloween 2025", "Event", "", "").getFormattedHeader();
        assertEquals("#FFAA00 H", pieces(halloween).get(0));

        // Crate id 2 matches the group id below, so that group takes the crate's aqua-to-blue lore
        // colours.
        DatabaseManager.CRATES.put(2, crate("Season 5: Frostbite", "Seasonal",
                rawData(null, "\"Other line\"", "{\"text\": \"Frostbite\", \"color\": \"aqua\", \"extra\": [{\"text\": \" sale\", \"color\": \"blue\"}]}")));
        Component fromCrate = new MiscGroupEntry(2, "Frostbite Extras", "Voucher", "", "").getFormattedHeader();
        assertEquals("#55FFFF F", pieces(fromCrate).get(0));
        assertEquals("#5555FF s", last(fromCrate));

        // With no matching crate the type picks the colour: §b for Voucher, §a for FURNITURE, §d
        // for Unsorted.
        assertEquals("§bPlain Things", new MiscGroupEntry(3, "Plain Things", "Voucher", "", "").getFormattedHeader().getString());
        assertEquals("§aChairs", new MiscGroupEntry(4, "Chairs", "FURNITURE", "", "").getFormattedHeader().getString());
        assertEquals("§dOdds", new MiscGroupEntry(5, "Odds", "Unsorted", "", "").getFormattedHeader().getString());
    }
}
