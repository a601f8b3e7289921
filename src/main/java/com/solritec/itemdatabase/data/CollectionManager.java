/*
 * Keeps the set of item ids marked as owned, stored as a JSON array in
 * itemdatabase_collection.json in the Fabric config directory. The file is read once when the
 * class is first used, and setOwned, toggleOwned and importIds rewrite it immediately through
 * save. Ids are trimmed before being stored or looked up, so padded input matches stored ids.
 */
package com.solritec.itemdatabase.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

public class CollectionManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final File CONFIG_FILE = new File(
            FabricLoader.getInstance().getConfigDir().toFile(),
            "itemdatabase_collection.json"
    );

    private static final Set<String> OWNED_ITEM_IDS = new HashSet<>();

    static {
        load();
    }

    public static synchronized void load() {
        if (!CONFIG_FILE.exists()) {
            return;
        }

        try (FileReader reader = new FileReader(CONFIG_FILE)) {
            Type setType = new TypeToken<HashSet<String>>() {}.getType();
            Set<String> loaded = GSON.fromJson(reader, setType);
            // A JSON null or an empty file gives null and keeps the current set; read or parse
            // errors are printed and also leave it unchanged, because clearing happens only after
            // a successful parse.
            if (loaded != null) {
                OWNED_ITEM_IDS.clear();
                OWNED_ITEM_IDS.addAll(loaded);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void save() {
        try {
            // FileWriter does not create missing parent directories, so the config directory is
            // made first.
            if (!CONFIG_FILE.getParentFile().exists()) {
                CONFIG_FILE.getParentFile().mkdirs();
            }
            try (FileWriter writer = new FileWriter(CONFIG_FILE)) {
                GSON.toJson(OWNED_ITEM_IDS, writer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean isOwned(String itemId) {
        if (itemId == null) return false;
        return OWNED_ITEM_IDS.contains(itemId.trim());
    }

    public static void setOwned(String itemId, boolean owned) {
        if (itemId == null || itemId.isBlank()) return;
        String cleanId = itemId.trim();
        if (owned) {
            OWNED_ITEM_IDS.add(cleanId);
        } else {
            OWNED_ITEM_IDS.remove(cleanId);
        }
        // Saves even when nothing changed, such as removing an id that was never owned.
        save();
    }

    public static boolean toggleOwned(String itemId) {
        if (itemId == null || itemId.isBlank()) return false;
        String cleanId = itemId.trim();
        boolean newState = !OWNED_ITEM_IDS.contains(cleanId);
        if (newState) {
            OWNED_ITEM_IDS.add(cleanId);
        } else {
            OWNED_ITEM_IDS.remove(cleanId);
        }
        save();
        return newState;
    }

    public static int getOwnedCount() {
        return OWNED_ITEM_IDS.size();
    }

    public static Set<String> getOwnedIds() {
        return Collections.unmodifiableSet(OWNED_ITEM_IDS);
    }

    /**
     * Returns the number of non-empty tokens, not of new ids: ["a", "b"] becomes  a ,  b  and
     * splits into a skipped empty token plus a and b, returning 2, while a a also returns 2 but
     * adds one id.
     */
    public static int importIds(String input) {
        if (input == null || input.isBlank()) return 0;
        int imported = 0;

        // Strip out brackets, quotes, and apostrophes
        String cleaned = input.replaceAll("[\\[\\]\"']", " ");

        // Split on commas, newlines, or any blank spaces
        String[] tokens = cleaned.split("[,\\s\n\r]+");

        for (String token : tokens) {
            String id = token.trim();
            if (!id.isEmpty()) {
                OWNED_ITEM_IDS.add(id);
                imported++;
            }
        }
        if (imported > 0) {
            save();
        }
        return imported;
    }
}
