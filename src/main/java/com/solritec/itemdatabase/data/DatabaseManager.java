/*
 * Downloads item, crate and misc-group catalogs over HTTP from one base URL and keeps them in
 * public static maps that other code reads. Each fetch method sends one asynchronous GET, parses
 * the JSON body into ItemEntry, CrateEntry or MiscGroupEntry records, and clears then refills its
 * own map; network errors and non-200 statuses end as a false or empty result instead of an
 * exception. After all four fetches finish, preloadDatabase links crate items to crates by CrateID
 * and misc items to groups by GroupID, filling each crate's or group's items list. The mapping
 * methods only read the caches, so they give full results only once the matching fetches have run.
 */
package com.solritec.itemdatabase.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solritec.itemdatabase.ItemDatabase;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class DatabaseManager {
    /**
     * Read once when the class loads, from the system property itemdatabase.api; every request URL
     * and icon URL appends a path starting with a slash, so a trailing slash here would double it.
     */
    private static final String API_BASE = System.getProperty("itemdatabase.api", "https://catalog.example");
    /**
     * One client is shared by every request; redirects are always followed and connecting gives up
     * after 10 seconds, while each request sets its own overall timeout.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.ALWAYS)
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    // Caches
    public static final Map<String, ItemEntry> CRATE_ITEMS = new ConcurrentHashMap<>();
    /**
     * Misc items keyed by id, filled by parseMiscResponse; kept apart from CRATE_ITEMS, so the
     * same id can appear in both maps.
     */
    public static final Map<String, ItemEntry> MISC_ITEMS = new ConcurrentHashMap<>();
    /**
     * The same map object as CRATE_ITEMS, so clearing or writing through either name shows up in
     * both.
     */
    public static final Map<String, ItemEntry> ITEM_CACHE = CRATE_ITEMS; // Alias of CRATE_ITEMS
    /**
     * Insertion order follows the crates response, and that order decides which crate wins a text
     * match in mapItemsToCrates.
     */
    public static final Map<Integer, CrateEntry> CRATES = new LinkedHashMap<>();
    /**
     * Keyed by numeric group id; text matching in mapItemsToMiscGroups walks these values and the
     * first match takes the item.
     */
    public static final Map<Integer, MiscGroupEntry> MISC_GROUPS = new ConcurrentHashMap<>();

    /**
     * Fetches crate items, crates, misc items and misc groups concurrently, then maps items to their crates and groups.
     */
    public static CompletableFuture<Boolean> preloadDatabase() {
        // Each fetch recovers from its own failures through exceptionally, so the combined future
        // normally completes even when some requests fail, and mapping then runs on whatever was
        // loaded.
        return CompletableFuture.allOf(
                fetchCrateItems(),
                fetchCrates(),
                fetchMiscItems(),
                fetchMiscGroups()
        ).thenApply(v -> {
            mapItemsToCrates();
            mapItemsToMiscGroups();
            // True when either item cache holds anything; failed crate or group fetches alone do
            // not make it false.
            return !CRATE_ITEMS.isEmpty() || !MISC_ITEMS.isEmpty();
        });
    }

    /**
     * Starts preloading the database without waiting for the result.
     */
    public static void initialize() {
        // The future is dropped, so failures appear only in the log and the caches may still be
        // empty or stale when this returns.
        preloadDatabase(); // fire & forget
    }

    /**
     * Fetches all crate items from the Crate API asynchronously.
     */
    public static CompletableFuture<Boolean> fetchCrateItems() {
        String requestedFields = "id;ItemName;ItemHuman;RarityHuman;WinPercentage;ImageType;Notes;Tags";
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(API_BASE + "/api/items"))
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                .header("Accept", "application/json")
                .header("I-INCLUDED-INFO", "*")
                .timeout(Duration.ofSeconds(15))
                .GET()
                .build();

        ItemDatabase.LOGGER.info("[ItemDatabase] Requesting Crate Items from {}/api/items", API_BASE);

        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    ItemDatabase.LOGGER.info("[ItemDatabase] Crate response status: {}", response.statusCode());
                    // Only status 200 is parsed; any other code, including other 2xx codes, is
                    // logged and yields false, and the cache keeps its previous contents because
                    // clearing happens only inside the parser.
                    if (response.statusCode() == 200) {
                        return parseCrateResponse(response.body());
                    } else {
                        ItemDatabase.LOGGER.error("[ItemDatabase] Crate request failed with status: {}", response.statusCode());
                        return false;
                    }
                }).exceptionally(ex -> {
                    // parseCrateResponse catches its own exceptions, so this mainly handles send
                    // failures such as connection errors or the 15-second request timeout.
                    ItemDatabase.LOGGER.error("[ItemDatabase] Network exception fetching Crate items", ex);
                    return false;
                });
    }

    /**
     * Fetches all misc items from the Misc API asynchronously.
     */
    public static CompletableFuture<Boolean> fetchMiscItems() {
        String requestedFields = "id;GroupID;ItemName;Notes;ItemHuman;ImageType;Tags";
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(API_BASE + "/api/miscitems"))
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                .header("Accept", "application/json")
                .header("I-INCLUDED-INFO", "*")
                .timeout(Duration.ofSeconds(15))
                .GET()
                .build();

        ItemDatabase.LOGGER.info("[ItemDatabase] Requesting Misc Items from {}/api/miscitems", API_BASE);

        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    ItemDatabase.LOGGER.info("[ItemDatabase] Misc response status: {}", response.statusCode());
                    if (response.statusCode() == 200) {
                        // Same rule as the crate fetch: only 200 reaches the parser, so MISC_ITEMS
                        // is untouched on any other status.
                        return parseMiscResponse(response.body());
                    } else {
                        ItemDatabase.LOGGER.error("[ItemDatabase] Misc request failed with status: {}", response.statusCode());
                        return false;
                    }
                }).exceptionally(ex -> {
                    ItemDatabase.LOGGER.error("[ItemDatabase] Network exception fetching Misc items", ex);
                    return false;
                });
    }

    /**
     * Accepts four shapes: a bare array of item objects, an object with a data array, an object
     * with an items array (data is checked first), or an object whose member names act as fallback
     * ids for object values. Returns true only if at least one item ended up in the cache.
     */
    private static boolean parseCrateResponse(String jsonString) {
        try {
            JsonElement root = JsonParser.parseString(jsonString);
            // Clearing happens only after the body parses as JSON, so a malformed body keeps the
            // old entries, but a valid body of an unexpected shape leaves the cache empty; readers
            // can see an empty or partial map while it refills.
            CRATE_ITEMS.clear();

            if (root.isJsonArray()) {
                for (JsonElement el : root.getAsJsonArray()) {
                    if (el.isJsonObject()) {
                        processCrateObject("", el.getAsJsonObject());
                    }
                }
            } else if (root.isJsonObject()) {
                JsonObject rootObj = root.getAsJsonObject();
                if (rootObj.has("data") && rootObj.get("data").isJsonArray()) {
                    for (JsonElement el : rootObj.getAsJsonArray("data")) {
                        if (el.isJsonObject()) {
                            processCrateObject("", el.getAsJsonObject());
                        }
                    }
                } else if (rootObj.has("items") && rootObj.get("items").isJsonArray()) {
                    for (JsonElement el : rootObj.getAsJsonArray("items")) {
                        if (el.isJsonObject()) {
                            processCrateObject("", el.getAsJsonObject());
                        }
                    }
                } else {
                    // Map-Style objects
                    for (Map.Entry<String, JsonElement> entry : rootObj.entrySet()) {
                        if (entry.getValue().isJsonObject()) {
                            processCrateObject(entry.getKey(), entry.getValue().getAsJsonObject());
                        }
                    }
                }
            }
            ItemDatabase.LOGGER.info("[ItemDatabase] Successfully loaded {} Crate items into cache.", CRATE_ITEMS.size());
            return !CRATE_ITEMS.isEmpty();
        } catch (Exception e) {
            ItemDatabase.LOGGER.error("[ItemDatabase] Failed to parse Crate JSON", e);
            return false;
        }
    }

    /**
     * The id comes from "id", then "ID", then the map key passed in (empty for array shapes);
     * objects with none are skipped, and a later object with the same id replaces the earlier one.
     */
    private static void processCrateObject(String fallbackKey, JsonObject obj) {
        String id = getStringSafe(obj, "id", "");
        if (id.isEmpty()) {
            id = getStringSafe(obj, "ID", fallbackKey);
        }
        if (id.isEmpty()) return;

        String itemName = getStringSafe(obj, "ItemName", "Item " + id);
        String itemHuman = getStringSafe(obj, "ItemHuman", "");
        String rawData = getStringSafe(obj, "RawData", "");
        String rarityHuman = getStringSafe(obj, "RarityHuman", "Common");
        String winPercentage = getStringSafe(obj, "WinPercentage", "0");
        String imageType = getStringSafe(obj, "ImageType", "png");
        String crateId = getStringSafe(obj, "CrateID", "");
        String notes = getStringSafe(obj, "Notes", "");
        // Example: id 42 with ImageType "PNG" gives API_BASE + "/static/images/Icons/42.png", and
        // the stored imageType is lowercased the same way.
        String iconUrl = API_BASE + "/static/images/Icons/" + id + "." + imageType.toLowerCase();

        List<String> tagsList = new ArrayList<>();
        // Seven tag columns are read in this fixed order; blank values and the words null or none
        // in any case are dropped, so for "Rare", " ", "NONE" the list is ["Rare"].
        String[] tagKeys = {"TagPrimary", "TagSecondary", "TagTertiary", "TagQuaternary", "TagQuinary", "TagSenary", "TagSeptenary"};
        for (String key : tagKeys) {
            String val = getStringSafe(obj, key, "").trim();
            if (!val.isEmpty() && !val.equalsIgnoreCase("null") && !val.equalsIgnoreCase("none")) {
                tagsList.add(val);
            }
        }

        // Crate items get an empty groupId and isCrateItem true; winPercentage stays text, "0"
        // when absent.
        ItemEntry entry = new ItemEntry(
                id,
                itemName,
                itemHuman,
                rawData,
                imageType.toLowerCase(),
                winPercentage,
                rarityHuman,
                notes,
                "", // groupId
                crateId,
                iconUrl,
                true,
                tagsList
        );
        CRATE_ITEMS.put(id, entry);
    }

    /**
     * Only a bare array or an object with a data array is read; any other object yields no items
     * yet still clears the cache, and the result is then false.
     */
    private static boolean parseMiscResponse(String jsonString) {
        try {
            JsonElement root = JsonParser.parseString(jsonString);
            MISC_ITEMS.clear();

            if (root.isJsonObject()) {
                JsonObject rootObj = root.getAsJsonObject();
                JsonArray array = rootObj.has("data") && rootObj.get("data").isJsonArray()
                        ? rootObj.getAsJsonArray("data")
                        : new JsonArray();

                for (JsonElement el : array) {
                    if (el.isJsonObject()) {
                        processMiscObject(el.getAsJsonObject());
                    }
                }
            } else if (root.isJsonArray()) {
                for (JsonElement el : root.getAsJsonArray()) {
                    if (el.isJsonObject()) {
                        processMiscObject(el.getAsJsonObject());
                    }
                }
            }
            ItemDatabase.LOGGER.info("[ItemDatabase] Successfully loaded {} Misc items into cache.", MISC_ITEMS.size());
            return !MISC_ITEMS.isEmpty();
        } catch (Exception e) {
            ItemDatabase.LOGGER.error("[ItemDatabase] Failed to parse Misc JSON", e);
            return false;
        }
    }

    /**
     * Same id rules as crate items, except there is no map-key fallback, so objects lacking both
     * "id" and "ID" are skipped.
     */
    private static void processMiscObject(JsonObject obj) {
        String id = getStringSafe(obj, "id", "");
        if (id.isEmpty()) {
            id = getStringSafe(obj, "ID", "");
        }
        if (id.isEmpty()) return;

        String itemName = getStringSafe(obj, "ItemName", "Item " + id);
        String itemHuman = getStringSafe(obj, "ItemHuman", "");
        String rawData = getStringSafe(obj, "RawData", "");
        String imageType = getStringSafe(obj, "ImageType", "png").toLowerCase();
        String group = getStringSafe(obj, "GroupID", "");
        String notes = getStringSafe(obj, "Notes", "");
        String iconUrl = API_BASE + "/static/images/Misc_Icons/" + id + "." + imageType;

        List<String> tagsList = new ArrayList<>();
        String[] tagKeys = {"TagPrimary", "TagSecondary", "TagTertiary", "TagQuaternary", "TagQuinary", "TagSenary", "TagSeptenary"};
        for (String key : tagKeys) {
            String val = getStringSafe(obj, key, "").trim();
            if (!val.isEmpty() && !val.equalsIgnoreCase("null") && !val.equalsIgnoreCase("none")) {
                tagsList.add(val);
            }
        }

        // A usable GroupID is also appended as a tag after the tag columns, so hasTag can find
        // items by group; GroupID " 7 " adds the tag "7".
        if (!group.isBlank() && !group.equalsIgnoreCase("null") && !group.equalsIgnoreCase("none")) {
            tagsList.add(group.trim());
        }

        // The rarity slot carries the uppercased GroupID, or MISC when it is blank, so GroupID
        // "toys" gives "TOYS"; winPercentage is null and isCrateItem false for every misc item.
        ItemEntry entry = new ItemEntry(
                id,
                itemName,
                itemHuman,
                rawData,
                imageType,
                null, // winPercentage
                group.isBlank() ? "MISC" : group.toUpperCase(),
                notes,
                group,
                "", // crateId
                iconUrl,
                false,
                tagsList
        );
        MISC_ITEMS.put(id, entry);
    }

    /**
     * Returns the fallback when the object is null or the member is missing or JSON null; numbers
     * and booleans come back as text, so 5 becomes "5". A JSON object value makes getAsString
     * throw, which aborts the enclosing parse.
     */
    private static String getStringSafe(JsonObject obj, String memberName, String fallback) {
        if (obj == null || !obj.has(memberName)) return fallback;
        JsonElement element = obj.get(memberName);
        if (element == null || element.isJsonNull()) return fallback;
        return element.getAsString();
    }

    // --- CRATE & MISC GROUP FETCHING AND MAPPING ---

    public static CompletableFuture<Void> fetchCrates() {
        // Unlike the other fetches, the status is not logged: a non-200 response leaves CRATES
        // untouched and the future completes normally with no value.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(API_BASE + "/api/crates"))
                .header("User-Agent", "Mozilla/5.0")
                .timeout(Duration.ofSeconds(10))
                .GET()
                .build();
        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenAccept(response -> {
            if (response.statusCode() == 200) {
                // Expects a bare array whose elements are objects with a numeric id; any other
                // shape throws and is logged by exceptionally. CRATES is cleared after the body
                // parses, so a bad element partway through leaves the map partly filled.
                JsonArray array = JsonParser.parseString(response.body()).getAsJsonArray();
                CRATES.clear();
                for (JsonElement el : array) {
                    JsonObject obj = el.getAsJsonObject();
                    int id = obj.get("id").getAsInt();
                    String name = getStringSafe(obj, "CrateName", "Unknown");
                    String date = getStringSafe(obj, "ReleaseDate", "");
                    String tag = getStringSafe(obj, "URLTag", "");
                    String type = getStringSafe(obj, "CrateType", "Misc");
                    CRATES.put(id, new CrateEntry(id, name, date, tag, type));
                }
                // Remapping here lets crates that arrive after the items still get their lists;
                // preloadDatabase maps again afterwards, which rebuilds the same lists because
                // mapping clears them first.
                mapItemsToCrates();
            }
        }).exceptionally(ex -> {
            ItemDatabase.LOGGER.error("[ItemDatabase] Failed fetching crates", ex);
            return null;
        });
    }

    /**
     * Every crate's list is cleared before matching, so repeated calls rebuild the lists without
     * duplicates; each item joins at most one crate, and items with a blank CrateID or no match
     * count as unmapped.
     */
    public static void mapItemsToCrates() {
        for (CrateEntry crate : CRATES.values()) {
            crate.items().clear();
        }

        int mappedCount = 0;
        int unmappedCount = 0;

        for (ItemEntry item : CRATE_ITEMS.values()) {
            String rawCrateId = item.crateId();
            if (rawCrateId != null && !rawCrateId.isBlank()) {
                String trimmed = rawCrateId.trim();
                boolean matched = false;
                boolean numeric = false;

                // 1. Numeric Match
                try {
                    // A numeric CrateID matching a crate key wins outright. A numeric id with no
                    // such crate falls through to the exact text match.
                    int numericId = Integer.parseInt(trimmed);
                    numeric = true;
                    if (CRATES.containsKey(numericId)) {
                        CRATES.get(numericId).items().add(item);
                        mappedCount++;
                        continue;
                    }
                } catch (NumberFormatException ignored) {}

                // 2. Text Match (by URLTag or Name)
                for (CrateEntry crate : CRATES.values()) {
                    // The first crate in map order whose URL tag or name equals the value, or
                    // whose name contains a non-numeric value, takes the item. Short words can
                    // still land in an unintended crate.
                    if (crate.urlTag().equalsIgnoreCase(trimmed) || crate.name().equalsIgnoreCase(trimmed) || (!numeric && crate.name().toLowerCase().contains(trimmed.toLowerCase()))) {
                        // Example: CrateID "winter" joins the first crate whose name contains it,
                        // such as "Winter Crate", while "12" with no crate 12 joins only a crate
                        // whose URL tag or name is exactly "12".
                        crate.items().add(item);
                        matched = true;
                        mappedCount++;
                        break;
                    }
                }

                if (!matched) {
                    unmappedCount++;
                }
            } else {
                unmappedCount++;
            }
        }

        // Counts cover CRATE_ITEMS only; items from MISC_ITEMS are never placed in crates.
        ItemDatabase.LOGGER.info("[ItemDatabase] Crate mapping finished: {} items mapped, {} unmapped across {} crates.",
                mappedCount, unmappedCount, CRATES.size());
    }

    public static CompletableFuture<Boolean> fetchMiscGroups() {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(API_BASE + "/api/miscgroups"))
                .header("User-Agent", "Mozilla/5.0")
                .header("Accept", "application/json")
                .timeout(Duration.ofSeconds(15))
                .GET()
                .build();

        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    // A non-200 status returns false without logging, and MISC_GROUPS keeps its
                    // previous contents.
                    if (response.statusCode() == 200) {
                        return parseMiscGroupsResponse(response.body());
                    }
                    return false;
                })
                .exceptionally(ex -> {
                    ItemDatabase.LOGGER.error("[ItemDatabase] Failed to fetch misc groups", ex);
                    return false;
                });
    }

    /**
     * Expects a bare array of objects with numeric ids and returns true even for an empty array,
     * unlike the item parsers; a bad element throws after the clear, leaving MISC_GROUPS partly
     * filled.
     */
    private static boolean parseMiscGroupsResponse(String body) {
        try {
            JsonArray array = JsonParser.parseString(body).getAsJsonArray();
            MISC_GROUPS.clear();
            for (JsonElement el : array) {
                JsonObject obj = el.getAsJsonObject();
                int id = obj.get("id").getAsInt();
                String name = getStringSafe(obj, "GroupName", "Unnamed Group");
                String rawType = getStringSafe(obj, "GroupType", "Unsorted").trim();
                // Handle empty or null group type
                String type = (rawType.isEmpty() || rawType.equalsIgnoreCase("null") || rawType.equalsIgnoreCase("none")) ? "Unsorted" : rawType;
                // Group name and URL tag are the two text keys that mapItemsToMiscGroups compares
                // against an item's GroupID.
                String urlTag = getStringSafe(obj, "URLTag", "");
                String release = getStringSafe(obj, "ReleaseDate", "");
                MISC_GROUPS.put(id, new MiscGroupEntry(id, name, type, urlTag, release));
            }
            ItemDatabase.LOGGER.info("[ItemDatabase] Loaded {} misc groups", MISC_GROUPS.size());
            return true;
        } catch (Exception e) {
            ItemDatabase.LOGGER.error("[ItemDatabase] Error parsing misc groups", e);
            return false;
        }
    }

    /**
     * Lists are cleared first, as in mapItemsToCrates; a numeric GroupID with no such group falls
     * back to an exact, case-insensitive name or URL tag match, with no substring matching, and
     * items with a blank GroupID are skipped without being counted.
     */
    public static void mapItemsToMiscGroups() {
        for (MiscGroupEntry group : MISC_GROUPS.values()) {
            group.items().clear();
        }

        int mapped = 0;
        for (ItemEntry item : MISC_ITEMS.values()) {
            String rawGroupId = item.groupId();
            if (rawGroupId == null || rawGroupId.isBlank()) {
                continue;
            }
            String trimmed = rawGroupId.trim();
            boolean matched = false;

            // Numeric match
            try {
                int numId = Integer.parseInt(trimmed);
                if (MISC_GROUPS.containsKey(numId)) {
                    MISC_GROUPS.get(numId).items().add(item);
                    matched = true;
                    mapped++;
                }
            } catch (NumberFormatException ignored) {}

            // Text match
            if (!matched) {
                for (MiscGroupEntry group : MISC_GROUPS.values()) {
                    if (group.name().equalsIgnoreCase(trimmed) || group.urlTag().equalsIgnoreCase(trimmed)) {
                        group.items().add(item);
                        mapped++;
                        break;
                    }
                }
            }
        }
        // Only matched items are counted; items without a group are not reported.
        ItemDatabase.LOGGER.info("[ItemDatabase] Mapped {} misc items across {} misc groups", mapped, MISC_GROUPS.size());
    }
}
