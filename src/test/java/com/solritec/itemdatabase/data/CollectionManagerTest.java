/*
 * Checks that every change to the owned set is written at once to
 * config/itemdatabase_collection.json as a JSON array of ids, and that load() replaces the
 * in-memory set with that file's ids.
 */
package com.solritec.itemdatabase.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CollectionManagerTest {
    private static final Path FILE = Path.of("config", "itemdatabase_collection.json");

    @BeforeEach
    void ownNothing() {
        for (String id : Set.copyOf(CollectionManager.getOwnedIds())) CollectionManager.setOwned(id, false);
    }

    private static Set<String> savedIds() throws Exception {
        Set<String> ids = new HashSet<>();
        JsonParser.parseString(Files.readString(FILE)).getAsJsonArray().forEach(e -> ids.add(e.getAsString()));
        return ids;
    }

    @Test
    void ownedIdsAreSavedAndLoadedBack() throws Exception {
        // toggleOwned trims the id, returns the new owned state and saves, so the file holds
        // "101".
        assertTrue(CollectionManager.toggleOwned(" 101 "));
        assertEquals(Set.of("101"), savedIds());
        assertFalse(CollectionManager.toggleOwned("101"));
        assertEquals(Set.of(), savedIds());

        // Single or double quotes, commas and newlines all separate ids, giving a, b and c; the
        // count returned is 3.
        assertEquals(3, CollectionManager.importIds("['a', \"b\"],\n c"));
        assertEquals(Set.of("a", "b", "c"), savedIds());

        // After load() only "z" is owned; isOwned also trims its argument.
        Files.writeString(FILE, "[\"z\"]");
        CollectionManager.load();
        assertTrue(CollectionManager.isOwned(" z"));
        assertFalse(CollectionManager.isOwned("a"));
    }

    @Test
    void blankIdsAreRefused() throws Exception {
        // Blank ids are refused by toggling, setting and importing alike, so the owned count stays
        // 0 and the saved array stays empty.
        assertFalse(CollectionManager.toggleOwned("   "));
        CollectionManager.setOwned("", true);
        assertEquals(0, CollectionManager.importIds(" \n "));
        assertEquals(0, CollectionManager.getOwnedCount());
        assertEquals(Set.of(), savedIds());
    }
}
