package com.calvinor.flat;

import java.nio.charset.StandardCharsets;

/** Normalizes the optional local player name before it reaches the game. */
final class PlayerName {
    static final String KEY = "gmod_player_name";
    static final String DEFAULT = "unnamed";
    static final String CONFIG = "android_player_name.cfg";
    private static final int MAX_UTF8_BYTES = 31;
    private PlayerName() {}

    /** Rejects double quotes and hidden or control characters, and names over the UTF-8 byte limit. */
    public static String validate(String value) {
        if (value == null) throw new IllegalArgumentException("Enter a player name.");
        // Walks code points so characters outside the BMP are checked whole, and a lone surrogate
        // is caught.
        for (int i = 0; i < value.length();) {
            int codePoint = value.codePointAt(i), category = Character.getType(codePoint);
            if (codePoint == '"' || Character.isISOControl(codePoint)
                    || category == Character.FORMAT || category == Character.SURROGATE)
                throw new IllegalArgumentException(
                    "Remove double quotes and invisible or control characters.");
            i += Character.charCount(codePoint);
        }
        // Checks run before trimming, so a tab at either end is still rejected.
        String result = value.trim();
        if (result.isEmpty()) throw new IllegalArgumentException("Enter a player name.");
        // For example, ten 3-byte characters (30 bytes) fit, but eleven (33 bytes) do not.
        if (result.getBytes(StandardCharsets.UTF_8).length > MAX_UTF8_BYTES)
            throw new IllegalArgumentException("Player name is too long. Shorten it to fit the game's limit.");
        return result;
    }

    /** A null name produces no override. */
    public static String config(String name) {
        // Rejecting quotes keeps the name inside the quoted cfg value.
        return name == null ? "" : "name \"" + validate(name) + "\"\n";
    }
}
