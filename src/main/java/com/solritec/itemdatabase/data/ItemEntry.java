/*
 * Holds one catalog item, shared by crate and misc items with isCrateItem telling them apart, and
 * derives a cooldown from free-text notes plus a case-insensitive tag lookup. DatabaseManager
 * builds these with the constructor; the of factory fills defaults for null arguments.
 */
package com.solritec.itemdatabase.data;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public record ItemEntry(
        String id,
        String itemName,
        String itemHuman,
        String rawData,
        String imageType,
        String winPercentage,
        String rarityHuman,
        String notes,
        String groupId,
        String crateId,
        String iconUrl,
        boolean isCrateItem,
        List<String> tags
) {
    /**
     * Finds "cooldown" in any case, then optional spaces and one of ":", "=" or "-", then a number
     * with a unit; group 1 keeps number and unit, so "Cooldown: 30 mins" gives "30 mins" and
     * "cooldown=5h" gives "5h".
     */
    private static final Pattern COOLDOWN_PATTERN = Pattern.compile(
            "(?i)cooldown\\s*[:=-]?\\s*([0-9]+\\s*(?:minutes?|mins?|seconds?|secs?|hours?|hrs?|m|s|h))");

    /**
     * Returns the first match in notes, or null when notes are null, blank or contain no match.
     */
    public String getCooldown() {
        if (notes == null || notes.isBlank()) return null;
        Matcher matcher = COOLDOWN_PATTERN.matcher(notes);
        if (matcher.find()) {
            return matcher.group(1).trim();
        }
        return null;
    }

    public boolean hasCooldown() {
        return getCooldown() != null;
    }

    /**
     * The query is trimmed but stored tags are compared as they are, ignoring case; null or empty
     * tags and a null query give false.
     */
    public boolean hasTag(String queryTag) {
        if (tags == null || tags.isEmpty() || queryTag == null) return false;
        String normalized = queryTag.trim();
        for (String tag : tags) {
            if (tag.equalsIgnoreCase(normalized)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null arguments become empty strings, "png", "Common" or an empty list, while winPercentage
     * may stay null as it does for misc items.
     */
    public static ItemEntry of(
            String id,
            String itemName,
            String itemHuman,
            String rawData,
            String imageType,
            String winPercentage,
            String rarityHuman,
            String notes,
            String groupId,
            String crateId,
            String iconUrl,
            boolean isCrateItem,
            List<String> tags
    ) {
        return new ItemEntry(
                id != null ? id : "",
                itemName != null ? itemName : "",
                itemHuman != null ? itemHuman : "",
                rawData != null ? rawData : "",
                imageType != null ? imageType : "png",
                winPercentage,
                rarityHuman != null ? rarityHuman : "Common",
                notes != null ? notes : "",
                groupId != null ? groupId : "",
                crateId != null ? crateId : "",
                iconUrl != null ? iconUrl : "",
                isCrateItem,
                tags != null ? tags : List.of()
        );
    }
}
