/*
 * Builds the engine argument array from user settings. parse splits the user's extra text into
 * words with quoting and size limits, and build merges fixed defaults, a settings exec, the user's
 * words and a start command chosen by mode. withExtra, withPlayerName and withLanguage then take a
 * built array and insert more words ahead of the start command or the first console command,
 * leaving the rest in place. The constants name preference keys and start-target values.
 */
package com.calvinor.flat;

import android.app.ActivityManager;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Builds correct Source launch options for each supported Steam content mode. */
final class LaunchArguments {
    /**
     * Preference key and values for where the game starts; startAt maps any stored value onto
     * these.
     */
    static final String START_AT_KEY = "gmod_start_at";
    static final String START_AT_MENU = "menu";
    static final String START_AT_MAP = "map";
    static final String START_AT_DEFAULT = START_AT_MENU;
    static final String ACTION_MENU = "menu";
    static final String ACTION_MAP = "map";
    static final String NPC_WALKTHROUGH_KEY = "gmod_npc_walkthrough";
    static final String WALK_ANIM_KEY = "gmod_walk_anim";
    static final String MUTE_FAILED_GRAB_KEY = "gmod_mute_failed_grab";

    public LaunchArguments() { }

    /**
     * Each toggle becomes one console value; npcWalkthrough gives 2 or 0, the others 1 or 0, so
     * all true ends with "+snd_flat_mute_use_deny 1".
     */
    public static String gameToggleArgs(boolean npcWalkthrough,
                                 boolean walkAnim, boolean muteFailedGrab) {
        return "+hlvr_disable_player_ally_collisions "
                + (npcWalkthrough ? 2 : 0)
                + " +calvinor_walk_anim " + (walkAnim ? 1 : 0)
                + " +snd_flat_mute_use_deny " + (muteFailedGrab ? 1 : 0);
    }

    /**
     * Anything but exactly "map", null included, gives the menu.
     */
    public static String startAt(String value) {
        return START_AT_MAP.equals(value)
                ? START_AT_MAP : START_AT_MENU;
    }

    public static String startAction(String value) {
        return START_AT_MAP.equals(startAt(value))
                ? ACTION_MAP : ACTION_MENU;
    }

    /**
     * Tokenizer for user-typed arguments; extra must not be null. A single or double quote opens a
     * span ended only by the same kind, so +map "a b" gives two words, and "" alone yields an
     * empty word.
     */
    public static List<String> parse(String extra) {
        ArrayList<String> result = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean hasWord = false;
        char quote = 0;
        for (int i = 0; i < extra.length(); i++) {
            char c = extra.charAt(i);
            // Tab, newline and carriage return are whitespace and so act as separators; other
            // control characters, and NUL, are rejected.
            if (c == 0 || (Character.isISOControl(c) && !Character.isWhitespace(c))) {
                throw new IllegalArgumentException("Remove control characters from the launch arguments.");
            }
            if (c == '"' || c == '\'') {
                if (quote == 0) {
                    quote = c;
                    hasWord = true;
                    continue;
                }
                // A quote of the other kind inside a span falls through and is kept as an ordinary
                // character.
                if (quote == c) {
                    quote = 0;
                    continue;
                }
            }
            if (quote == 0 && Character.isWhitespace(c)) {
                if (hasWord) {
                    result.add(word.toString());
                    word.setLength(0);
                    hasWord = false;
                }
                continue;
            }
            word.append(c);
            hasWord = true;
        }
        if (quote != 0) {
            throw new IllegalArgumentException("Close the quotation mark before saving.");
        }
        if (hasWord) result.add(word.toString());

        // Each word costs its UTF-8 length plus 3, so -novid costs 9; more than 1200 bytes or more
        // than 96 words is rejected.
        int utf8Bytes = 0;
        for (String value : result) {
            if (value.indexOf('"') >= 0) {
                throw new IllegalArgumentException(
                        "Double quotes can group words, but cannot appear inside an argument.");
            }
            utf8Bytes += value.getBytes(StandardCharsets.UTF_8).length + 3;
        }
        if (utf8Bytes > 1200 || result.size() > 96) {
            throw new IllegalArgumentException(
                    "Use fewer launch arguments (up to 1,200 bytes / 96 words).");
        }
        return result;
    }

    /**
     * Adds the flag and its values only when the user's words lack the flag itself, so a user
     * "-heapsize 800" suppresses the default heapsize and its number.
     */
    private static void defaults(List<String> args, List<String> extra, String... values) {
        if (!extra.contains(values[0])) {
            args.addAll(Arrays.asList(values));
        }
    }

    /** Returns a compatible base map used when the user chooses no start target. */
    public static String defaultMap(GameContentProfile profile, String mode) {
        // A null profile means DEFAULT; host mode has its own map only for the portal2 id, and
        // unknown ids share the last case.
        if (profile == null) profile = GameContentProfile.DEFAULT;
        if ("host".equals(mode) && "portal2".equals(profile.id)) {
            return "mp_coop_start";
        }
        switch (profile.id) {
            case "garrysmod": return "gm_construct";
            case "hl2": return "d1_trainstation_01";
            case "ep1": return "ep1_citadel_00";
            case "ep2": return "ep2_outland_01";
            case "lostcoast": return "d2_lostcoast";
            case "portal": return "testchmb_a_00";
            case "portal2": return "sp_a1_intro1";
            default: return "sp_a1_intro1";
        }
    }

    /** Builds the Android launch options with the window size included. */
    public static String[] build(GameContentProfile profile, int width, int height,
                          String mode, String value, String extra) {
        return build(profile, width, height, mode, value, extra, false);
    }

    /** Builds launch options, optionally omitting the -w/-h size. */
    public static String[] build(GameContentProfile profile, int width, int height,
                          String mode, String value, String extra, boolean omitRuntimeSize) {
        return build(profile, width, height, mode, value, extra, omitRuntimeSize, 0);
    }

    /**
     * Available memory minus 768 MB, clamped to 256..1536, or 512 without the service: 2048 MB
     * available gives 1280, 900 gives 256.
     */
    public static int heapSizeMB(Context ctx) {
        ActivityManager am = (ActivityManager)
                ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi =
                new ActivityManager.MemoryInfo();
        if (am == null) return 512;
        am.getMemoryInfo(mi);
        long availMB = mi.availMem / (1024 * 1024);
        return (int) Math.max(256, Math.min(1536, availMB - 768));
    }

    /**
     * Order of the result: defaults, the settings exec, host defaults, the user's words, then a
     * generated start command.
     */
    public static String[] build(GameContentProfile profile, int width, int height,
                          String mode, String value, String extra,
                          boolean omitRuntimeSize, int heapSizeMB) {
        List<String> custom = parse(extra);
        // Workshop mode drops the user's start commands with their following non-flag words, and
        // -nocustom, so ["+map","x","-novid"] leaves ["-novid"] and the generated map is used.
        if ("workshop".equals(mode)) {
            for (int i = 0; i < custom.size();) {
                if (Arrays.asList("+map", "+load", "+connect")
                        .contains(custom.get(i).toLowerCase(Locale.ROOT))) {
                    custom.remove(i);
                    while (i < custom.size() && !custom.get(i).startsWith("+")
                            && !custom.get(i).startsWith("-")) {
                        custom.remove(i);
                    }
                } else if (custom.get(i).equalsIgnoreCase("-nocustom")) {
                    custom.remove(i);
                } else {
                    i++;
                }
            }
        }
        GameContentProfile defaultProfile = GameContentProfile.DEFAULT;
        String selectedGame = defaultProfile.gameDir;
        // Only the DEFAULT profile or null is accepted, and any -game must be followed by its
        // directory; -game as the last word is rejected too.
        if (profile != null && profile != defaultProfile) {
            throw new IllegalArgumentException("This build supports "
                    + defaultProfile.displayName + " only.");
        }
        for (int i = 0; i < custom.size(); i++) {
            if ("-game".equalsIgnoreCase(custom.get(i))) {
                if (i + 1 == custom.size() || !selectedGame.equals(custom.get(i + 1))) {
                    throw new IllegalArgumentException(
                            "This build supports -game " + selectedGame + " only.");
                }
            }
        }

        ArrayList<String> args = new ArrayList<>();
        defaults(args, custom, "-game", profile != null ? profile.gameDir : GameContentProfile.DEFAULT.gameDir);
        if ("garrysmod".equals((profile != null ? profile : GameContentProfile.DEFAULT).id)) {
            defaults(args, custom, "-steam");
        } else {
            defaults(args, custom, "-nosteam");
            defaults(args, custom, "-insecure");
        }
        for (String option : Arrays.asList(
                "-nouserclip", "-novid", "-hushasserts")) {
            defaults(args, custom, option);
        }
        // Unlike the branch above, a null profile gets neither -mobile nor -heapsize, and a heap
        // size of 0 also omits -heapsize.
        if (profile != null && "garrysmod".equals(profile.id)) {
            defaults(args, custom, "-mobile");
            if (heapSizeMB > 0) {
                defaults(args, custom, "-heapsize", Integer.toString(heapSizeMB));
            }
        }
        // Fullscreen is added only when the user asked for none of the windowed options.
        if (!custom.contains("-windowed") && !custom.contains("-window")
                && !custom.contains("-sw")) {
            defaults(args, custom, "-fullscreen");
        }
        // A user -width or -height replaces the generated -w or -h.
        if (!omitRuntimeSize) {
            if (!custom.contains("-width")) defaults(args, custom, "-w", Integer.toString(width));
            if (!custom.contains("-height")) defaults(args, custom, "-h", Integer.toString(height));
        }
        args.addAll(Arrays.asList("+exec", "android_settings.cfg"));

        // Case-sensitive, unlike the workshop filter, so a user "+MAP" does not count as a start
        // command here.
        boolean hasStart = custom.contains("+map")
                || custom.contains("+load")
                || custom.contains("+connect");
        if ("host".equals(mode) && !hasStart) {
            // Server defaults only apply when the user gave no start command.
            defaults(args, custom, "+maxplayers",
                    profile != null && "garrysmod".equals(profile.id) ? "8" : "2");
            defaults(args, custom, "+sv_lan", "1");
        }
        args.addAll(custom);

        // Map, workshop and host with a value need a name such as maps/m_1; a load or connect
        // value that fails its pattern falls to the last branch, so connect with "a b" starts the
        // default map unless mode is menu.
        if (!hasStart) {
            if ("map".equals(mode) || "workshop".equals(mode)
                    || ("host".equals(mode) && value != null)) {
                if (value == null || !value.matches("[A-Za-z0-9_-]+(?:/[A-Za-z0-9_-]+)*")) {
                    throw new IllegalArgumentException("Choose a valid starting map for this mod.");
                }
                args.addAll(Arrays.asList("+map", value));
            } else if ("load".equals(mode) && value != null
                    && value.matches("[A-Za-z0-9_/-]+") && !value.contains("..")) {
                args.addAll(Arrays.asList("+load", value));
            } else if ("connect".equals(mode) && value != null
                    && value.matches("[A-Za-z0-9.:-]{1,253}")) {
                args.addAll(Arrays.asList("+connect", value));
            } else if (!"menu".equals(mode)) {
                args.addAll(Arrays.asList("+map", defaultMap(profile, mode)));
            }
        }
        return args.toArray(new String[0]);
    }

    public static String[] build(int width, int height, String mode, String value, String extra) {
        return build(GameContentProfile.DEFAULT, width, height, mode, value, extra);
    }

    /** Splits the value on whitespace into one launch word per argument. */
    public static List<String> splitExtra(String value) {
        ArrayList<String> words = new ArrayList<>();
        if (value == null) return words;
        for (String word : value.trim().split("\\s+")) {
            if (!word.isEmpty()) words.add(word);
        }
        return words;
    }

    /** Inserts item arguments before a generated map command, never after it. */
    public static String[] withExtra(String[] base, String value) {
        // Only the last two words are checked, so ["-novid","+map","m"] with "+sv_cheats 1"
        // becomes ["-novid","+sv_cheats","1","+map","m"]; otherwise the words go at the end.
        List<String> extra = splitExtra(value);
        if (extra.isEmpty()) return base;
        ArrayList<String> args = new ArrayList<>(Arrays.asList(base));
        int insert = args.size();
        if (insert >= 2
                && Arrays.asList("+map", "+load", "+connect").contains(args.get(insert - 2))) {
            insert -= 2;
        }
        args.addAll(insert, extra);
        return args.toArray(new String[0]);
    }

    public static String[] withPlayerName(String[] base, String savedName) {
        return withPlayerName(base, savedName, false);
    }

    /** Replaces any +name with the player name config, placed before the start command. */
    public static String[] withPlayerName(String[] base, String savedName, boolean identified) {
        // Unchanged only when there is no saved name and identified is false; identified alone
        // still adds the exec.
        if (savedName == null && !identified) return base;
        if (savedName != null) PlayerName.validate(savedName);
        ArrayList<String> args = new ArrayList<>(Arrays.asList(base));
        // Runs only with a saved name, removing each +name and the non-flag words after it.
        for (int i = 0; savedName != null && i < args.size();) {
            if ("+name".equalsIgnoreCase(args.get(i))) {
                args.remove(i);
                while (i < args.size()
                        && !args.get(i).startsWith("+")
                        && !args.get(i).startsWith("-")) {
                    args.remove(i);
                }
            } else {
                i++;
            }
        }
        int insert = args.size();
        // The exec goes before the first start command, matched case-insensitively, or at the end
        // when there is none.
        for (int i = 0; i < args.size(); i++) {
            if (Arrays.asList("+map", "+load", "+connect")
                    .contains(args.get(i).toLowerCase(Locale.ROOT))) {
                insert = i;
                break;
            }
        }
        args.addAll(insert, Arrays.asList("+exec", "android_player_name.cfg"));
        return args.toArray(new String[0]);
    }

    /** Adds the Steam-saved language while leaving an explicit launch-list override intact. */
    public static String[] withLanguage(String[] base, String language) {
        // An unknown language, or a -language already present, leaves the array unchanged.
        if (language == null || language.isEmpty() || !SteamLanguages.known(language)) return base;
        ArrayList<String> args = new ArrayList<>(Arrays.asList(base));
        for (String argument : args) {
            if ("-language".equalsIgnoreCase(argument)) return base;
        }
        // Inserted before the first word starting with '+', keeping it among the dash options
        // ahead of console commands.
        int insert = args.size();
        for (int i = 0; i < args.size(); i++) {
            if (args.get(i).startsWith("+")) {
                insert = i;
                break;
            }
        }
        args.addAll(insert, Arrays.asList("-language", language));
        return args.toArray(new String[0]);
    }
}
