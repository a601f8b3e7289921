/*
 * Checks how ItemEntry finds a cooldown in its notes and matches tags.
 */
package com.solritec.itemdatabase.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ItemEntryTest {
    private static ItemEntry withNotesAndTags(String notes, List<String> tags) {
        return ItemEntry.of("1", "Item", "", "", "png", null, null, notes, "", "", "", false, tags);
    }

    @Test
    void cooldownIsFoundInTheNotes() {
        // The text after "cooldown" and a ":", "=" or "-" is taken in any letter case, ending
        // before the trailing words, so "5 mins between uses" gives "5 mins".
        assertEquals("5 mins", withNotesAndTags("Use it. Cooldown: 5 mins between uses", null).getCooldown());
        assertEquals("30s", withNotesAndTags("cooldown=30s", null).getCooldown());
        assertEquals("2 hours", withNotesAndTags("COOLDOWN - 2 hours", null).getCooldown());
        assertNull(withNotesAndTags("No wait at all", null).getCooldown());
        assertFalse(withNotesAndTags(null, null).hasCooldown());
    }

    @Test
    void tagsMatchIgnoringCaseAndTheQuerysSpaces() {
        ItemEntry item = withNotesAndTags("", List.of("Sword", "Bleed"));
        // The query is trimmed and matched regardless of case; a null query or a null tag list
        // gives false.
        assertTrue(item.hasTag("  sword "));
        assertFalse(item.hasTag("Axe"));
        assertFalse(item.hasTag(null));
        assertFalse(withNotesAndTags("", null).hasTag("Sword"));
    }
}
