/*
 * Maps between Steam language keys, their display names and the language codes GMod uses. KEYS and
 * NAMES list the Steam-side languages, and the first DOWNLOAD_COUNT of them are offered for
 * download. GMOD holds rows of key, GMod code and name; it includes keys such as "pirate" that
 * KEYS lacks, and leaves out "latam", "arabic", "indonesian" and "romanian". Lookups by key are
 * exact, except in gmodCode, which lowercases the key and folds "latam" into "spanish".
 */
package com.calvinor.flat;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Steam language keys, their display names and the language codes GMod uses.
 *
 * <p>KEYS and NAMES are aligned index by index.</p>
 */
final class SteamLanguages {
    /** Number of leading languages offered for download. */
    static final int DOWNLOAD_COUNT = 14;

    /** Steam language keys. */
    static final String[] KEYS = {
            "english", "german", "french", "spanish", "latam", "italian",
            "russian", "polish", "portuguese", "brazilian", "schinese",
            "tchinese", "japanese", "koreana", "arabic", "bulgarian",
            "czech", "danish", "dutch", "finnish", "greek", "hungarian",
            "indonesian", "norwegian", "romanian", "swedish", "thai",
            "turkish", "ukrainian", "vietnamese"
    };

    /** Native display names, aligned with KEYS. */
    static final String[] NAMES = {
            "English", "Deutsch", "Français", "Español (España)", "Español (Latinoamérica)",
            "Italiano", "Русский", "Polski", "Português", "Português (Brasil)",
            "简体中文", "繁體中文", "日本語", "한국어", "العربية", "Български",
            "Čeština", "Dansk", "Nederlands", "Suomi", "Ελληνικά",
            "Magyar", "Bahasa Indonesia", "Norsk", "Română", "Svenska",
            "ไทย", "Türkçe", "Українська", "Tiếng Việt"
    };

    /**
     * Each row is {Steam key, GMod code, display name}; gmodKeys keeps row order.
     */
    private static final String[][] GMOD = {
            {"english", "en", "English"}, {"german", "de", "Deutsch"},
            {"french", "fr", "Français"}, {"spanish", "es-es", "Español (España)"},
            {"italian", "it", "Italiano"}, {"russian", "ru", "Русский"},
            {"polish", "pl", "Polski"}, {"portuguese", "pt-pt", "Português"},
            {"brazilian", "pt-br", "Português (Brasil)"}, {"schinese", "zh-cn", "简体中文"},
            {"tchinese", "zh-tw", "繁體中文"}, {"japanese", "ja", "日本語"},
            {"koreana", "ko", "한국어"}, {"bulgarian", "bg", "Български"},
            {"czech", "cs", "Čeština"}, {"danish", "da", "Dansk"},
            {"dutch", "nl", "Nederlands"}, {"finnish", "fi", "Suomi"},
            {"greek", "el", "Ελληνικά"}, {"hungarian", "hu", "Magyar"},
            {"norwegian", "no", "Norsk"}, {"swedish", "sv-se", "Svenska"},
            {"thai", "th", "ไทย"}, {"turkish", "tr", "Türkçe"},
            {"ukrainian", "uk", "Українська"}, {"vietnamese", "vi", "Tiếng Việt"},
            {"croatian", "hr", "Hrvatski"}, {"estonian", "et", "Eesti"},
            {"hebrew", "he", "עברית"}, {"lithuanian", "lt", "Lietuvių"},
            {"slovak", "sk", "Slovenčina"}, {"pirate", "en-pt", "English (Pirate)"}
    };

    private SteamLanguages() {}

    public static List<String> downloadNames() {
        // A view of the first 14 names, English through 한국어, in KEYS order.
        return Arrays.asList(NAMES).subList(0, DOWNLOAD_COUNT);
    }

    public static String[] gmodKeys() {
        String[] result = new String[GMOD.length];
        for (int i = 0; i < result.length; i++) result[i] = GMOD[i][0];
        return result;
    }

    public static String gmodKey(String cfgCode) {
        // The argument passes through gmodCode first, so it is matched as a Steam key: "LATAM"
        // becomes "es-es" and comes back as "spanish", and anything gmodCode cannot map gives "".
        String code = gmodCode(cfgCode);
        for (String[] language : GMOD) if (language[1].equals(code)) return language[0];
        return "";
    }

    /**
     * An exact, case-sensitive match against KEYS only, so GMOD-only keys such as "pirate" are not
     * known.
     */
    public static boolean known(String key) { return key != null && Arrays.asList(KEYS).contains(key); }
    public static String name(String key) {
        // GMOD names win over NAMES; "latam" has no GMOD row and falls back to NAMES, giving
        // "Español (Latinoamérica)", and an unlisted key is returned as is.
        for (String[] language : GMOD) if (language[0].equals(key)) return language[2];
        int i = Arrays.asList(KEYS).indexOf(key);
        return i >= 0 ? NAMES[i] : key;
    }

    public static String gmodCode(String key) {
        if (key == null) return null;
        // The root locale keeps lowercasing independent of the device language.
        key = key.toLowerCase(Locale.ROOT);
        if ("latam".equals(key)) key = "spanish";
        for (String[] language : GMOD) if (language[0].equals(key)) return language[1];
        // Returns null for a key with no GMOD row, e.g. "arabic".
        return null;
    }

    /** Returns the installed entry matching requested case-insensitively, or requested itself. */
    public static String installedSpelling(String requested, String[] installed) {
        if (requested == null || installed == null) return requested;
        // The first case-insensitive match in array order wins.
        for (String path : installed) if (path.equalsIgnoreCase(requested)) return path;
        return requested;
    }
}
