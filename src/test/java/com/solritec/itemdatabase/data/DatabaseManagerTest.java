package com.solritec.itemdatabase.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solritec.itemdatabase.CatalogServer;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DatabaseManagerTest {

    @BeforeEach
    void loadCatalog() throws Exception {
        // Clears the answers set by the previous test and fills every cache again from the catalog
        // files.
        CatalogServer.loadCatalog();
    }

    private static List<String> ids(List<ItemEntry> items) {
        return items.stream().map(ItemEntry::id).sorted().toList();
    }

    @Test
    void preloadFetchesTheCatalogAndMapsItemsToCratesAndGroups() {
        assertEquals(List.of("101", "102", "201", "301"), DatabaseManager.CRATE_ITEMS.keySet().stream().sorted().toList());
        assertEquals(4, DatabaseManager.MISC_ITEMS.size());
        // By numeric CrateID, and by the crate's name.
        assertEquals(List.of("101", "102"), ids(DatabaseManager.CRATES.get(1).items()));
        assertEquals(List.of("201"), ids(DatabaseManager.CRATES.get(2).items()));
        // By numeric GroupID, and by the group's name.
        assertEquals(List.of("1"), ids(DatabaseManager.MISC_GROUPS.get(1).items()));
        assertEquals(List.of("3"), ids(DatabaseManager.MISC_GROUPS.get(3).items()));
        // Group 4 is the "Unsorted" group, and misc item 4 belongs to it.
        assertEquals("Unsorted", DatabaseManager.MISC_GROUPS.get(4).groupType());

        ItemEntry blade = DatabaseManager.CRATE_ITEMS.get("101");
        assertEquals("gif", blade.imageType());
        assertTrue(blade.iconUrl().endsWith("/static/images/Icons/101.gif"));
        // "null" tags are dropped; a misc item's group is one of its tags.
        assertEquals(List.of("Sword", "Bleed"), blade.tags());
        // The group id is added to the tags as a string, after the item's own tags.
        assertEquals(List.of("Teleportation", "1"), DatabaseManager.MISC_ITEMS.get("1").tags());
        assertEquals(List.of("4"), DatabaseManager.MISC_ITEMS.get("4").tags());
    }

    @Test
    void crateItemsAreReadUnderDataAndKeyedById() throws Exception {
        // A "data" array is keyed by each element's "ID".
        CatalogServer.answer("/api/items", 200, "{\"data\": [{\"ID\": \"7\", \"ItemName\": \"Seven\"}]}");
        assertTrue(DatabaseManager.fetchCrateItems().get(5, TimeUnit.SECONDS));
        assertEquals(List.of("7"), List.copyOf(DatabaseManager.CRATE_ITEMS.keySet()));

        // An object keyed by id works too; "null" and "NONE" tags are dropped and " Axe " is
        // trimmed.
        CatalogServer.answer("/api/items", 200,
                "{\"555\": {\"ItemName\": \"Keyed\", \"TagPrimary\": \"null\", \"TagSecondary\": \"NONE\", \"TagTertiary\": \" Axe \"}}");
        assertTrue(DatabaseManager.fetchCrateItems().get(5, TimeUnit.SECONDS));
        ItemEntry keyed = DatabaseManager.CRATE_ITEMS.get("555");
        assertEquals("Keyed", keyed.itemName());
        assertEquals(List.of("Axe"), keyed.tags());
        // Each successful fetch replaces CRATE_ITEMS as a whole, so the "7" from the first answer
        // is gone.
        assertEquals(1, DatabaseManager.CRATE_ITEMS.size());
    }

    @Test
    void aFailedAnswerKeepsWhatWasLoaded() throws Exception {
        CatalogServer.answer("/api/items", 500, "oops");
        // A 500 answer gives false and leaves the four catalog crate items as they were.
        assertFalse(DatabaseManager.fetchCrateItems().get(5, TimeUnit.SECONDS));
        assertEquals(4, DatabaseManager.CRATE_ITEMS.size());

        CatalogServer.answer("/api/miscitems", 200, "{\"other\": []}");
        // A 200 answer without the items also gives false, and the test expects MISC_ITEMS to be
        // empty afterwards.
        assertFalse(DatabaseManager.fetchMiscItems().get(5, TimeUnit.SECONDS));
        assertTrue(DatabaseManager.MISC_ITEMS.isEmpty());
    }
}
