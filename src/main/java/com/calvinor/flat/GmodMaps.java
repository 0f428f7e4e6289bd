/*
 * Scans an installed game tree for map files and assigns each one a gamemode category. scan looks
 * through addon folders and GMA indexes, VPK directory trees and loose maps folders. It records
 * each name once, in an insertion-ordered map with putIfAbsent, so the earliest source keeps it,
 * and one shared int[] budget caps how many loose file names are examined across every folder. It
 * then drops ignored names and resolves each category through category(), which checks exact
 * names, underscore prefixes, built-in Lua patterns and finally the patterns gathered from
 * gamemode definition files. The mount helpers read KeyValues configs and a per-addon preference
 * file to decide which addons and base games count, and the missing-content helpers compare a
 * category's required game ids with mountedGameIds. LuaPattern is the matcher that both the ignore
 * rules and the category rules rely on.
 */
package com.calvinor.flat;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Builds the map list of a Source-engine Garry's Mod installation. Sources are read in this order:
 *
 * <ol>
 *   <li>mounted addons: {@code garrysmod/addons/*\/maps/<name>.bsp} (loose, unpacked), the
 *       {@code content_*.gma} in each unpacked addon folder and {@code addons/*.gma} archives
 *       (read from their index; payloads are never extracted),
 *   <li>{@code garrysmod/garrysmod_dir.vpk} ({@code maps/<name>.bsp} entries),
 *   <li>the Half-Life 2 packs under {@code sourceengine/} (or {@code hl2/} as a fallback),
 *   <li>the loose {@code garrysmod/maps/}, {@code sourceengine/maps/} and fallback {@code hl2/maps/},
 *   <li>{@code garrysmod/download/maps/},
 *   <li>{@code sourceengine/content_hl2_dir.vpk} and {@code content_cstrike_dir.vpk},
 *   <li>the mounted games' VPKs ({@code <game>_dir.vpk}) and each game's loose {@code maps/} folder.
 * </ol>
 *
 * The first source wins for a given map name. Entries are grouped into gamemode categories by
 * exact name, prefix and Lua pattern rules (gm_/gmod_/phys_ = Sandbox, c1a0d -> Half-Life,
 * c5m1 -> Left 4 Dead 2, ...), including the gamemode map patterns declared by
 * {@code gamemodes/*\/*.txt}.
 *
 * <p>Boot and background maps on the ignore list are excluded.
 */
final class GmodMaps {

    /** One scanned map: canonical lower-case name (no extension), its gamemode category
     *  and the first source found for it. */
    public static final class Entry {
        final String map;
        final String category;
        /**
         * Label of the first place the name was seen, such as "addon <folder>", "garrysmod.vpk",
         * "sourceengine/hl2_misc" or a mounted game's id.
         */
        final String source;

        public Entry(String map, String category, String source) {
            this.map = map;
            this.category = category;
            this.source = source;
        }

        @Override public String toString() {
            return category + ": " + map + " (" + source + ")";
        }
    }

    /** One category and its maps. */
    public static final class Category {
        final String name;
        /**
         * Filled by group(), which also sorts it by map name; a Category built elsewhere starts
         * empty.
         */
        final List<Entry> maps = new ArrayList<>();

        public Category(String name) {
            this.name = name;
        }
    }

    /** Safety net against pathological directories: the most loose file names examined. */
    private static final int MAX_FILES = 200_000;
    /**
     * Both names are matched exactly by group() to put this category first and OTHER last; OTHER
     * is also the fallback when neither a rule nor a game title applies.
     */
    static final String SANDBOX = "Sandbox";
    static final String OTHER = "Other";

    /** Base-game folder ids (lower case) -> display names, in game-list priority order. */
    static final String[][] GAMES = {
        {"ep2",      "Half-Life 2: Episode 2"},
        {"episodic", "Half-Life 2: Episode 1"},
        {"lostcoast","Half-Life 2: Lost Coast"},
        {"hl2",      "Half-Life 2"},
        {"portal",   "Portal"},
        {"cstrike",  "Counter-Strike"},
        {"hl1",      "Half-Life"},
        {"hl1mp",    "Half-Life Deathmatch"},
        {"hl2mp",    "Half-Life 2: Deathmatch"},
        {"dod",      "Day Of Defeat"},
    };

    /** Primary Half-Life 2 content packs. */
    private static final String[] HL2_PACKS = {
        "hl2_textures", "hl2_sound_vo_english", "hl2_sound_misc", "hl2_misc",
    };

    /**
     * Read after the download folder, so these packs only add names that no earlier source already
     * provided.
     */
    private static final String[] CONTENT_PACKS = {"content_hl2", "content_cstrike"};

    /** Boot/background maps that are left out of the list. */
    private static final String[] IGNORE_PATTERNS = {
        "^background", "^devtest", "^ep1_background", "^ep2_background", "^styleguide",
    };
    /**
     * Holds both full map names and underscore-ending prefixes; ignored() checks the whole name
     * and its prefix() against this set, so "test_room" is dropped through "test_" and "test"
     * through the exact entry.
     */
    private static final Set<String> IGNORE_MAPS = new HashSet<>(Arrays.asList(
        "sdk_", "test_", "vst_", "c4a1y", "credits", "d2_coast_02", "d3_c17_02_camera",
        "ep1_citadel_00_demo", "c5m1_waterfront_sndscape", "intro", "test"));

    /** Exact map names and prefixes -> category (a later entry replaces an earlier one). */
    private static final Map<String, String> MAP_NAMES = new HashMap<>();
    /** Lua patterns -> category, checked in insertion order (first match wins). */
    private static final Map<String, String> MAP_PATTERNS = new LinkedHashMap<>();
    static {
        // names() writes into a HashMap, so a key registered twice keeps the category of the later
        // call: "fy_" ends up in the custom Counter-Strike group, and "training", listed for two
        // games, resolves to the one registered at the later call.
        names("Age of Chivalry", "aoc_");
        names("INFRA", "infra_");
        MAP_PATTERNS.put("^asi-", "Alien Swarm");
        names("Alien Swarm", "lobby");
        names("Blade Symphony", "cp_docks", "cp_parkour", "cp_sequence", "cp_terrace", "cp_test",
            "duel_", "ffa_community", "free_", "practice_box", "tut_training", "lightstyle_test");
        names("Counter-Strike", "ar_", "cs_", "de_", "es_", "fy_", "gd_", "dz_", "training1",
            "lobby_mapveto");
        names("Counter-Strike (Custom)", "35hp_", "aim_", "awp_", "am_", "fy_", "1v1_");
        names("Day Of Defeat", "dod_");
        names("Dino D-Day", "ddd_");
        names("DIPRIP", "de_dam", "dm_city", "dm_refinery", "dm_supermarket", "dm_village",
            "ur_city", "ur_refinery", "ur_supermarket", "ur_village");
        names("Dystopia", "dys_", "pb_dojo", "pb_rooftop", "pb_round", "pb_urbandome",
            "sav_dojo6", "varena");
        names("Half-Life 2", "d1_trainstation_01", "d1_trainstation_02", "d1_trainstation_03",
            "d1_trainstation_04", "d1_trainstation_05", "d1_trainstation_06", "d1_canals_01",
            "d1_canals_01a", "d1_canals_02", "d1_canals_03", "d1_canals_05", "d1_canals_06",
            "d1_canals_07", "d1_canals_08", "d1_canals_09", "d1_canals_10", "d1_canals_11",
            "d1_canals_12", "d1_canals_13", "d1_eli_01", "d1_eli_02", "d1_town_01", "d1_town_01a",
            "d1_town_02", "d1_town_02a", "d1_town_03", "d1_town_04", "d1_town_05", "d2_coast_01",
            "d2_coast_03", "d2_coast_04", "d2_coast_05", "d2_coast_07", "d2_coast_08",
            "d2_coast_09", "d2_coast_10", "d2_coast_11", "d2_coast_12", "d2_prison_01",
            "d2_prison_02", "d2_prison_03", "d2_prison_04", "d2_prison_05", "d2_prison_06",
            "d2_prison_07", "d2_prison_08", "d3_c17_01", "d3_c17_02", "d3_c17_03", "d3_c17_04",
            "d3_c17_05", "d3_c17_06a", "d3_c17_06b", "d3_c17_07", "d3_c17_08", "d3_c17_09",
            "d3_c17_10a", "d3_c17_10b", "d3_c17_11", "d3_c17_12", "d3_c17_12b", "d3_c17_13",
            "d3_citadel_01", "d3_citadel_02", "d3_citadel_03", "d3_citadel_04", "d3_citadel_05",
            "d3_breen_01");
        names("Half-Life 2: Episode 1", "ep1_citadel_00", "ep1_citadel_01", "ep1_citadel_02",
            "ep1_citadel_02b", "ep1_citadel_03", "ep1_citadel_04", "ep1_c17_00", "ep1_c17_00a",
            "ep1_c17_01", "ep1_c17_01a", "ep1_c17_02", "ep1_c17_02b", "ep1_c17_02a", "ep1_c17_05",
            "ep1_c17_06");
        names("Half-Life 2: Episode 2", "ep2_outland_01", "ep2_outland_01a", "ep2_outland_02",
            "ep2_outland_03", "ep2_outland_04", "ep2_outland_05", "ep2_outland_06", "ep2_outland_06a",
            "ep2_outland_07", "ep2_outland_08", "ep2_outland_09", "ep2_outland_10", "ep2_outland_10a",
            "ep2_outland_11", "ep2_outland_11a", "ep2_outland_11b", "ep2_outland_12",
            "ep2_outland_12a");
        names("G String", "dragon_girl", "dragon_girl1", "dragon_girl2", "dragon_girl3",
            "free_mars1", "free_mars2", "free_mars3", "hazardous_ai", "hazardous_ai_more",
            "hazardous_ai0", "hazardous_ai01", "hazardous_ai2", "hazardous_ai3", "hazardous_ai3b",
            "hazardous_ai4", "hazardous_ai5", "hazardous_ai6", "hazardous_ai7", "human_waste_x1",
            "human_waste1", "human_waste2", "human_waste3", "human_waste4", "human_waste5",
            "human_waste6", "human_waste7", "human_waste8", "human_waste9", "lab_rat", "lab_rat1",
            "money_is_dead", "money_is_dead_1", "money_is_dead0", "money_is_dead2",
            "money_is_dead2_1", "money_is_dead2_2", "money_is_dead3", "money_is_dead3_2",
            "money_is_dead4", "money_is_dead4_2", "money_is_dead4_3", "murdock_air_x1",
            "murdock_air_x2", "murdock_air_x3", "murdock_air_x4", "murdock_air_x5",
            "murdock_air_x6", "murdock_air1", "murdock_air2", "murdock_air3", "murdock_air4",
            "murdock_air5", "murdock_air6", "murdock_air7", "murdock_air8", "murdock_air9",
            "perp_org1", "perp_org2", "perp_org3", "perp_org4", "sabotage", "sabotage1",
            "smog_storm", "smog_storm1", "smog_storm2", "smog_storm3", "space_race", "space_race1",
            "space_race2", "space_race3", "space_race4", "space_race5", "terror_management_x1",
            "terror_management_x2", "terror_management_x3", "the_call1");
        names("Insurgency", "buhriz", "buhriz_coop", "buhriz_night", "contact", "contact_coop",
            "contact_night", "district", "district_coop", "district_night", "drycanal",
            "drycanal_coop", "drycanal_night", "embassy", "embassy_coop", "embassy_night",
            "heights", "heights_coop", "heights_night", "kandagal", "kandagal_night", "market",
            "market_coop", "market_night", "ministry", "ministry_coop", "ministry_night", "panj",
            "panj_night", "peak", "peak_night", "revolt", "revolt_coop", "revolt_night", "siege",
            "siege_coop", "sinjar", "sinjar_coop", "sinjar_night", "station", "station_night",
            "tell", "tell_coop", "tell_night", "training", "uprising", "uprising_night",
            "verticality", "verticality_coop", "verticality_night");
        names("Half-Life 2: Deathmatch", "dm_", "halls3");
        names("Half-Life 2: Lost Coast", "d2_lostcoast");
        // The class %d matches one digit, so "c1a0d" matches here: 'c', then '1', then 'a'.
        MAP_PATTERNS.put("^c[%d]a", "Half-Life");
        MAP_PATTERNS.put("^t0a", "Half-Life");
        names("Half-Life Deathmatch", "boot_camp", "bounce", "crossfire", "datacore", "frenzy",
            "lambda_bunker", "rapidcore", "snarkpit", "stalkyard", "subtransit", "undertow");
        names("Insurgency", "ins_");
        names("Klaus Veen's Treason", "t_");
        names("Left 4 Dead", "l4d_");
        // "c5m1" matches as 'c', digit '5', 'm'; a two-digit name such as "c12m1" fails here
        // because '2' is not 'm', and is caught by the next rule instead.
        MAP_PATTERNS.put("^c[%d]m", "Left 4 Dead 2");
        MAP_PATTERNS.put("^c1[%d]m", "Left 4 Dead 2");
        names("Left 4 Dead 2", "curling_stadium", "tutorial_standards", "tutorial_standards_vs");
        names("Nuclear Dawn", "clocktower", "coast", "downtown", "gate", "hydro", "metro",
            "metro_training", "oasis", "oilfield", "silo", "sk_metro", "training");
        names("Pirates, Vikings, & Knights II", "bt_", "lts_", "te_", "tw_");
        names("Portal", "escape_", "testchmb_");
        names("Portal 2", "e1912");
        MAP_PATTERNS.put("^mp_coop_", "Portal 2");
        MAP_PATTERNS.put("^sp_a", "Portal 2");
        names("Team Fortress 2", "achievement_", "arena_", "cp_", "ctf_", "itemtest", "koth_",
            "mvm_", "pl_", "plr_", "rd_", "pd_", "sd_", "tc_", "tr_", "trade_", "pass_", "vsh_",
            "zi_", "tow_", "2koth_", "cppl_", "htf_");
        names("Zombie Panic! Source", "zpa_", "zpl_", "zpo_", "zps_", "zph_");
        names("Fistful of Frags", "fof_", "fofhr_", "cm_", "gt_", "tp_", "vs_");
        names("Fortress Forever", "ff_");
        names("Military Conflict: Vietnam", "mcv_");
        // Exact names are looked up before prefixes in category(), so "dm_stalkyard" lands here
        // while any other "dm_" map falls through to the prefix registered earlier for deathmatch.
        names("Black Mesa", "dm_boom", "dm_bounce", "dm_chopper", "dm_crossfire", "dm_gasworks",
            "dm_lambdabunker", "dm_power", "dm_rail", "dm_stack", "dm_stalkyard", "dm_subtransit",
            "dm_undertow", "bm_");
        names("Bunny Hop", "bhop_");
        names("Cinema", "cinema_", "theater_");
        names("Climb", "xc_");
        names("Deathrun", "deathrun_", "dr_");
        names("Flood", "fm_");
        names("GMod Tower", "gmt_");
        names("Gun Game", "gg_", "scoutzknivez");
        names("Jailbreak", "ba_", "jail_", "jb_");
        names("Minigames", "mg_");
        names("Pirate Ship Wars", "pw_");
        names("Prop Hunt", "ph_");
        names("Roleplay", "rp_");
        names("Sled Build", "slb_");
        names("Spacebuild", "sb_");
        names("Stop it Slender", "slender_");
        names("Stranded", "gms_");
        names("Surf", "surf_");
        names("The Stalker", "ts_");
        names("Zombie Survival", "zm_", "zombiesurvival_", "zs_");
        names("Zombie Escape", "ze_");
        names("Cooperative", "coop_");
    }
    private GmodMaps() {}

    /** Scans every map source below {@code root}, honouring the mount settings in {@code appDir},
     *  and returns the categorized maps sorted by name. */
    public static List<Entry> scan(File root, File appDir) {
        // found maps each lower-case map name to its source label; the LinkedHashMap keeps
        // discovery order, and every writer uses putIfAbsent so the earliest source wins.
        File gmod = new File(root, "garrysmod");
        Map<String, String> found = new LinkedHashMap<>();
        // Title of the game that supplied a name through gameMaps; consulted only when no category
        // rule matches that name.
        Map<String, String> groupedDisplay = new HashMap<>();
        // One-element array so loose() can decrement a single shared counter; once it drops below
        // zero, every later loose folder contributes nothing.
        int[] budget = {MAX_FILES};
        // Unpacked addon folders that passed the mount check, later searched for gamemodes/
        // definitions.
        List<File> activeAddons = new ArrayList<>();

        Map<String, Boolean> addonPrefs = addonMountPrefs(appDir);

        File[] addonEntries = new File(gmod, "addons").listFiles();
        if (addonEntries != null) {
            // Sorting by name makes addon priority deterministic: for a map shipped by two addons,
            // the alphabetically earlier one is recorded as the source.
            Arrays.sort(addonEntries, Comparator.comparing(File::getName));
            for (File addon : addonEntries) {
                String name = addon.getName();
                // Hidden entries are skipped, and so is any addon whose saved preference is false.
                if (name.startsWith(".") || !addonMounted(addon, addonPrefs)) continue;
                if (addon.isDirectory()) {
                    activeAddons.add(addon);
                    // Loose maps of an unpacked addon are recorded before its content_*.gma
                    // archives, so the loose copy wins for a duplicate name.
                    loose(new File(addon, "maps"), "addon " + name, found, budget);
                    File[] addonFiles = addon.listFiles();
                    if (addonFiles != null) {
                        for (File inner : addonFiles) {
                            String innerName = inner.getName();
                            // NOFOLLOW_LINKS means a symbolic link named like a content archive is
                            // not opened.
                            if (innerName.startsWith("content_") && innerName.endsWith(".gma")
                                    && Files.isRegularFile(inner.toPath(),
                                        LinkOption.NOFOLLOW_LINKS)) {
                                gma(inner, "addon " + name, found);
                            }
                        }
                    }
                } else if (addon.isFile() && GmaArchive.isArchiveName(name)) {
                    gma(addon, "addon " + name, found);
                }
            }
        }
        vpk(new File(gmod, "garrysmod_dir.vpk"), "garrysmod.vpk", found);

        // Prefer the sourceengine/ copy of each HL2 pack; use hl2/ only when that copy alone has content.
        boolean hl2Fallback = usesHL2Fallback(root);
        for (String pack : HL2_PACKS) {
            File packFile = new File(new File(root, "sourceengine"),
                pack + "_dir.vpk");
            File fallbackPack = new File(new File(root, "hl2"), pack + "_dir.vpk");
            // Decided per pack: the hl2/ copy is used only when the sourceengine/ copy is missing
            // or zero bytes and the hl2/ copy has data; otherwise the sourceengine/ path is
            // passed, and vpk() yields nothing if it does not exist.
            File source = !nonEmpty(packFile) && nonEmpty(fallbackPack)
                ? fallbackPack : packFile;
            vpk(source, (source == packFile ? "sourceengine/" : "hl2/") + pack, found);
        }
        loose(new File(gmod, "maps"), "garrysmod", found, budget);
        loose(new File(root, "sourceengine/maps"), "sourceengine", found, budget);
        // The fallback folder's maps go through gameMaps rather than straight into found, so names
        // it adds get source "hl2" and the Half-Life 2 title as their fallback category.
        if (hl2Fallback) {
            Map<String, String> fallbackMaps = new LinkedHashMap<>();
            loose(new File(root, "hl2/maps"), "hl2", fallbackMaps, budget);
            gameMaps(fallbackMaps.keySet(),
                new Game("hl2", "Half-Life 2", new File(root, "hl2")), found, groupedDisplay);
        }
        loose(new File(gmod, "download/maps"), "download", found, budget);
        for (String pack : CONTENT_PACKS) {
            vpk(new File(new File(root, "sourceengine"), pack + "_dir.vpk"),
                "sourceengine/" + pack, found);
        }
        // Mounted games come last, so any map they share with an addon or base pack keeps that
        // earlier source.
        for (Game game : mountedGames(root, appDir)) {
            File[] gameEntries = game.folder.listFiles();
            if (gameEntries != null) {
                // A case-insensitive sort gives a stable pack order regardless of how the file
                // system lists or capitalizes names.
                Arrays.sort(gameEntries,
                    Comparator.comparing(file -> file.getName().toLowerCase(Locale.ROOT)));
                for (File packFile : gameEntries) {
                    String packName = packFile.getName().toLowerCase(Locale.ROOT);
                    // Only regular files ending in "_dir.vpk" are read; the numbered data archives
                    // a directory refers to are never opened.
                    if (packName.startsWith(".") || !packName.endsWith("_dir.vpk")
                            || !packFile.isFile()) continue;
                    // Only the English speech VPKs are read.
                    if (packName.contains("_sound_vo_")
                            && !packName.contains("_sound_vo_english_")) continue;
                    gameMaps(vpkMaps(packFile), game, found, groupedDisplay);
                }
            }
            // Collected into a separate map so gameMaps can set the game id as the source and
            // record the title for names it adds.
            Map<String, String> gameLoose = new LinkedHashMap<>();
            loose(new File(game.folder, "maps"), game.id, gameLoose, budget);
            gameMaps(gameLoose.keySet(), game, found, groupedDisplay);
        }

        // Built only after all addons are known, because active addon folders can declare
        // gamemodes too.
        Map<String, String> patterns = gamemodePatterns(gmod, activeAddons);
        List<Entry> result = new ArrayList<>();
        for (Map.Entry<String, String> e : found.entrySet()) {
            // Ignored names are dropped here rather than at scan time, so they still occupy their
            // name in found and stop a later source from claiming it.
            if (ignored(e.getKey())) continue;
            String category = category(e.getKey(), patterns);
            // Uncategorized maps fall back to the title of the game that provided them.
            if (category == null) category = groupedDisplay.getOrDefault(e.getKey(), OTHER);
            result.add(new Entry(e.getKey(), category, e.getValue()));
        }
        // Map names are lower case from bspName, so this natural String order is effectively
        // alphabetical.
        result.sort(Comparator.comparing(en -> en.map));
        return result;
    }

    /** Sandbox first, then the other categories alphabetically, Other last. */
    public static List<Category> group(List<Entry> maps) {
        // The case-insensitive TreeMap merges categories that differ only in letter case; the
        // spelling of the first entry seen becomes the category's name.
        Map<String, Category> byCategory = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Entry entry : maps) {
            Category category = byCategory.computeIfAbsent(entry.category, Category::new);
            category.maps.add(entry);
        }
        List<Category> result = new ArrayList<>(byCategory.values());
        // Ranks are 0 for Sandbox, 2 for Other and 1 for everything else; ties within rank 1 are
        // ordered by name ignoring case.
        result.sort(Comparator
            .comparingInt((Category c) -> SANDBOX.equals(c.name) ? 0
                : OTHER.equals(c.name) ? 2 : 1)
            .thenComparing(c -> c.name, String.CASE_INSENSITIVE_ORDER));
        for (Category category : result) {
            category.maps.sort(Comparator.comparing(m -> m.map));
        }
        return result;
    }

    /**
     * Adds each name not yet present with the game's id as its source; a name already found keeps
     * its earlier source and gets no display title, so the title only ever describes the source
     * that actually supplied the map.
     */
    private static void gameMaps(Collection<String> names, Game game,
                                 Map<String, String> found, Map<String, String> display) {
        for (String map : names) {
            // putIfAbsent returns null only when the key was absent, which is exactly when this
            // game became the source.
            if (found.putIfAbsent(map, game.id) == null) {
                display.put(map, game.title);
            }
        }
    }

    /** A usable base game: id and title plus its existing folder. */
    public static final class Game {
        final String id;
        final String title;
        /**
         * For mount.cfg games this may lie outside root; for known games it is root/<id>.
         */
        final File folder;

        public Game(String id, String title, File folder) {
            this.id = id;
            this.title = title;
            this.folder = folder;
        }
    }

    /** Known base-game folders plus extra mount.cfg games, in game-list order. */
    public static List<Game> mountedGames(File root, File appDir) {
        // ids holds lower-case ids already added, so a mount.cfg line cannot add a known game a
        // second time or repeat an earlier mount line.
        List<Game> games = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        KeyValues mountdepots = loadConfig(root, appDir, "mountdepots.txt");
        for (String[] game : GAMES) {
            File folder = new File(root, game[0]);
            // Mount directives are optional, but an explicit zero disables the game.
            if (!folder.isDirectory()) continue;
            // An absent key reads as "1" and keeps the game; atoi turns a value with no leading
            // digits into 0 as well, so such a value also disables it.
            if (mountdepots != null
                    && atoi(mountdepots.value(game[0], "1")) == 0) continue;
            games.add(new Game(game[0], game[1], folder));
            ids.add(game[0].toLowerCase(Locale.ROOT));
        }
        KeyValues mount = loadConfig(root, appDir, "mount.cfg");
        if (mount != null) {
            for (KeyValues entry : mount.children) {
                // A null value marks a nested block rather than a key/value line, so only plain
                // key/value pairs are taken as game paths.
                if (entry.value == null || entry.key.isEmpty() || entry.value.isEmpty()
                        || ids.contains(entry.key.toLowerCase(Locale.ROOT))) continue;
                // Backslashes are turned into forward slashes first; a relative path is resolved
                // against root, so "mygame" becomes root/mygame.
                String raw = entry.value.replace('\\', '/');
                File folder = new File(raw).isAbsolute() ? new File(raw) : new File(root, raw);
                if (!folder.isDirectory()) continue;
                String title = entry.key;
                // A known id in any letter case picks up the display title; otherwise the config
                // key itself is shown.
                for (String[] known : GAMES) {
                    if (known[0].equalsIgnoreCase(entry.key)) title = known[1];
                }
                games.add(new Game(entry.key, title, folder));
                ids.add(entry.key.toLowerCase(Locale.ROOT));
            }
        }
        return games;
    }

    /** True when the HL2 misc pack has content only under hl2/, not under sourceengine/. */
    public static boolean usesHL2Fallback(File root) {
        // Only the misc pack is checked, and the result is used both for reading hl2/maps in scan
        // and for reporting hl2 as installed in mountedGameIds.
        return !nonEmpty(new File(new File(root, "sourceengine"), "hl2_misc_dir.vpk"))
            && nonEmpty(new File(new File(root, "hl2"), "hl2_misc_dir.vpk"));
    }

    private static boolean nonEmpty(File file) {
        return file.isFile() && file.length() > 0;
    }

    /** Returns the first parseable config from the app's cfg/ folder, then from garrysmod/cfg/. */
    private static KeyValues loadConfig(File root, File appDir, String name) {
        // Order matters: a parseable file under appDir shadows the one under garrysmod/cfg; a
        // missing, oversized or unparseable candidate moves on to the next, and null means none
        // worked.
        List<File> candidates = new ArrayList<>();
        if (appDir != null) candidates.add(new File(appDir, "cfg/" + name));
        candidates.add(new File(root, "garrysmod/cfg/" + name));
        for (File candidate : candidates) {
            // Files over 256 KiB are skipped without being read.
            if (!candidate.isFile() || candidate.length() > 262_144) continue;
            try {
                KeyValues parsed = KeyValues.parse(new String(Files.readAllBytes(candidate.toPath()),
                    StandardCharsets.UTF_8));
                if (parsed != null) return parsed;
            } catch (IOException ignored) {
                // Try the next config rather than failing the whole map listing.
            }
        }
        return null;
    }

    /** Per-addon mount preferences, one "key flag" line each; a flag of '0' disables the addon. */
    public static Map<String, Boolean> addonMountPrefs(File appDir) {
        Map<String, Boolean> prefs = new HashMap<>();
        if (appDir == null) return prefs;
        File prefFile = new File(appDir, "data/calvinor_addon_mount.txt");
        // Files over 1 MiB are ignored entirely, which leaves every addon mounted by default.
        if (!prefFile.isFile() || prefFile.length() > 1_048_576L) return prefs;
        try {
            for (String line : new String(Files.readAllBytes(prefFile.toPath()),
                    StandardCharsets.UTF_8).split("[\r\n]+")) {
                // The flag follows the last space or tab, so keys may contain spaces: "my addon 0"
                // gives key "my addon" and flag '0'.
                int split = Math.max(line.lastIndexOf(' '), line.lastIndexOf('\t'));
                // Lines where that whitespace is the first or last character have no key or no
                // flag and are skipped.
                if (split <= 0 || split + 1 >= line.length()) continue;
                String key = line.substring(0, split).trim();
                if (key.isEmpty()) continue;
                // Any flag character other than '0' counts as mounted, so "1", "y" and "true" all
                // enable; keys are stored lower case for lookup.
                prefs.put(key.toLowerCase(Locale.ROOT), line.charAt(split + 1) != '0');
            }
        } catch (IOException ignored) {
            // A corrupt preference file must not prevent loose addon maps from appearing.
        }
        return prefs;
    }

    private static boolean addonMounted(File addon, Map<String, Boolean> prefs) {
        boolean mounted = true;
        String filename = addon.getName();
        // Archives are keyed by the stem from GmaArchive.archiveStem and folders by their own
        // name.
        String key = addon.isFile() ? GmaArchive.archiveStem(filename) : filename;
        String id = null;
        if (addon.isDirectory()) {
            // An unpacked addon's metadata id is accepted only when it is all digits.
            JSONObject meta = GmodAddons.readMeta(addon);
            String workshopId = meta == null ? "" : meta.optString("id", "");
            if (workshopId.matches("[0-9]+")) id = workshopId;
        }
        // Without a metadata id, use an all-numeric name, or for archives a run of 4+ digits.
        if (id == null) {
            // For example a folder named "123456" gets that id; an archive with stem "map_98765"
            // gets "98765", but a folder with that name gets none.
            Matcher numeric = Pattern.compile("([0-9]{4,})").matcher(key);
            if (key.matches("[0-9]+")) id = key;
            else if (addon.isFile() && numeric.find()) id = numeric.group(1);
        }
        Boolean saved = addon.isFile()
            ? prefs.get("addons/" + filename.toLowerCase(Locale.ROOT))
            : null;
        if (saved == null) saved = prefs.get(key.toLowerCase(Locale.ROOT));
        if (saved == null && id != null) saved = prefs.get(id);
        // With no saved preference the addon is mounted.
        return saved == null || saved;
    }

    /** Base games a campaign category needs; later campaigns include the earlier games. */
    public static List<String> requiredGames(String category) {
        // Only the campaign categories listed below need base content; every other category, and
        // null, needs nothing.
        if (category == null) return Collections.emptyList();
        switch (category) {
            case "Half-Life 2":
                return Collections.singletonList("hl2");
            case "Half-Life 2: Episode 1":
                return Arrays.asList("hl2", "episodic");
            case "Half-Life 2: Episode 2":
                return Arrays.asList("hl2", "episodic", "ep2");
            case "Half-Life 2: Lost Coast":
                return Arrays.asList("hl2", "lostcoast");
            default:
                return Collections.emptyList();
        }
    }

    /** Lower-case ids and folder names of the mounted games, plus hl2 when its fallback copy
     *  is used. */
    public static Set<String> mountedGameIds(File root, File appDir) {
        // Both the id and the folder name are added, so a mount.cfg game keyed differently but
        // living in a folder named "ep2" still satisfies the "ep2" requirement.
        Set<String> installed = new HashSet<>();
        for (Game game : mountedGames(root, appDir)) {
            installed.add(game.id.toLowerCase(Locale.ROOT));
            installed.add(game.folder.getName().toLowerCase(Locale.ROOT));
        }
        if (usesHL2Fallback(root)) installed.add("hl2");
        return installed;
    }

    /**
     * Keeps requiredGames order; for the Episode 2 category with only "hl2" installed, the result
     * is ["episodic", "ep2"].
     */
    public static List<String> missingGames(String category, Set<String> installedGames) {
        List<String> missing = new ArrayList<>();
        for (String game : requiredGames(category)) {
            if (!installedGames.contains(game)) missing.add(game);
        }
        return missing;
    }

    /**
     * Case-insensitive lookup in GAMES; an unknown id is returned unchanged, so it is shown as the
     * raw id.
     */
    public static String gameTitle(String id) {
        for (String[] game : GAMES) {
            if (game[0].equalsIgnoreCase(id)) return game[1];
        }
        return id;
    }

    /**
     * Returns null when nothing is missing; otherwise a short line joining the missing games'
     * titles with commas.
     */
    public static String missingContentNote(String category, Set<String> installedGames) {
        List<String> missing = missingGames(category, installedGames);
        if (missing.isEmpty()) return null;
        List<String> names = new ArrayList<>();
        for (String id : missing) names.add(gameTitle(id));
        return "Needs " + String.join(", ", names);
    }

    /**
     * Returns null when nothing is missing; otherwise a longer message listing each missing game
     * on its own bullet line with its title and the srceng/<id> folder it is expected in.
     */
    public static String missingContentWarning(String mapName, String category,
                                               Set<String> installedGames) {
        List<String> missing = missingGames(category, installedGames);
        if (missing.isEmpty()) return null;
        StringBuilder games = new StringBuilder();
        for (String id : missing) {
            games.append("\n\u2022 ").append(gameTitle(id))
                .append(" (srceng/").append(id).append(")");
        }
        return mapName + " is a " + category + " map, but this game content is not " +
            "installed or not mounted:\n" + games + "\n\n" +
            "The map can still start, but textures, models and sounds will be missing, " +
            "as in Garry's Mod without those games mounted. Copy the game folders into " +
            "srceng/ next to garrysmod/ (and check that cfg/mountdepots.txt does not " +
            "disable them).";
    }

    /* --------------------------------------------------------------- loose maps */

    private static void loose(File dir, String source, Map<String, String> out, int[] budget) {
        // A missing folder, or one that cannot be listed, adds nothing and costs no budget.
        if (!dir.isDirectory()) return;
        String[] children = dir.list();
        if (children == null) return;
        // Sorting makes first-wins deterministic when two file names reduce to the same lower-case
        // map name, such as "A.bsp" and "a.bsp".
        Arrays.sort(children);
        for (String child : children) {
            // Every child name costs one unit of budget, map or not, so a huge folder of unrelated
            // files still stops the scan at MAX_FILES names in total.
            if (--budget[0] < 0) return;
            String map = bspName(child);
            // The isFile check excludes directories whose names end in ".bsp".
            if (map != null && new File(dir, child).isFile()) out.putIfAbsent(map, source);
        }
    }

    /* ------------------------------------------------------------------ GMA maps */

    private static void gma(File gmaFile, String source, Map<String, String> out) {
        try {
            for (GmaArchive.Entry entry : GmaArchive.readIndex(gmaFile).entries) {
                // Backslashes are normalized and the path lower-cased before matching, so
                // "MAPS\\Foo.BSP" is treated as "maps/foo.bsp".
                String path = entry.archivePath.replace('\\', '/').toLowerCase(Locale.ROOT);
                // Only files directly inside maps/ count; "maps/graphs/x.bsp" has a further slash
                // after index 5 and is skipped.
                if (!path.startsWith("maps/") || path.indexOf('/', 5) >= 0) continue;
                String map = bspName(path.substring(5));
                if (map != null) out.putIfAbsent(map, source);
            }
        } catch (IOException ignored) {
            // A corrupt archive in the middle of many addons must not hide the rest.
        }
    }

    /* ----------------------------------------------------------------- VPK maps */

    private static void vpk(File dirVpk, String source, Map<String, String> out) {
        // A corrupt or absent VPK yields an empty list, so it contributes no names and raises no
        // error.
        for (String map : vpkMaps(dirVpk)) out.putIfAbsent(map, source);
    }

    /** Lower-case map name of a {@code <name>.bsp} file name, or null when it is not a valid map. */
    public static String bspName(String entryName) {
        // Rejects names of four characters or fewer, so ".bsp" alone gives no empty map name; the
        // extension test ignores case.
        if (entryName.length() <= 4
                || !entryName.toLowerCase(Locale.ROOT).endsWith(".bsp")) return null;
        String map = entryName.substring(0, entryName.length() - 4).toLowerCase(Locale.ROOT);
        // Example: "Gm_Construct.BSP" becomes "gm_construct" if GameMod.validMap accepts it; a
        // name with a slash is rejected even if validMap allows it.
        return GameMod.validMap(map) && map.indexOf('/') < 0 ? map : null;
    }

    /** Extract {@code maps/<name>.bsp} entries from a VPK directory's tree without reading data. */
    public static List<String> vpkMaps(File dirVpk) {
        List<String> maps = new ArrayList<>();
        try {
            // If vpkEntries throws, the loop never runs and an empty list is returned; no partial
            // result from a damaged tree survives.
            for (String path : vpkEntries(dirVpk, "bsp")) {
                int slash = path.lastIndexOf('/');
                // The directory must be exactly "maps", ignoring case; root-level files and
                // subfolders such as "maps/sub" are skipped.
                if (slash < 0 || !path.substring(0, slash).equalsIgnoreCase("maps")) continue;
                String map = bspName(path.substring(slash + 1));
                if (map != null) maps.add(map);
            }
        } catch (IOException ignored) {
        }
        return maps;
    }

    /** Indexed VPK entries for one extension; names are converted to external slash paths. */
    public static List<String> vpkEntries(File dirVpk, String wantedExtension) throws IOException {
        List<String> entries = new ArrayList<>();
        if (!dirVpk.isFile()) return entries;
        // Only the directory file is read; header fields are parsed and the tree is loaded into
        // memory in one read.
        try (RandomAccessFile raf = new RandomAccessFile(dirVpk, "r")) {
            if (raf.length() < 12) throw new IOException("Truncated VPK");
            // RandomAccessFile reads big-endian ints, so each header field is byte-reversed to get
            // the little-endian value stored in the file.
            int signature = Integer.reverseBytes(raf.readInt()); // file is little-endian
            int version = Integer.reverseBytes(raf.readInt());
            long treeSize = Integer.toUnsignedLong(Integer.reverseBytes(raf.readInt()));
            // The tree starts after a 12-byte header in version 1 and a 28-byte header in version
            // 2; any other version is refused.
            int header = version == 1 ? 12 : version == 2 ? 28 : -1;
            // The tree is capped at 64 MiB and must fit inside the file, which bounds the
            // allocation below and lets the int cast succeed.
            if (signature != ModManager.VPK_HEADER_MARKER || header < 0 || treeSize > 64L << 20
                    || header + treeSize > raf.length()) {
                throw new IOException("Invalid VPK directory");
            }
            byte[] treeBytes = new byte[(int) treeSize];
            raf.seek(header);
            raf.readFully(treeBytes);
            ByteBuffer tree = ByteBuffer.wrap(treeBytes).order(ByteOrder.LITTLE_ENDIAN);
            try {
                // The tree nests three lists of strings: extensions, then directory paths, then
                // file stems, each list ended by an empty string; an empty extension ends the
                // tree.
                while (true) {
                    String extension = string(tree);
                    if (extension.isEmpty()) return entries;
                    // Unwanted extensions are still walked, because every entry must be stepped
                    // over to reach the next one.
                    boolean wanted = extension.equalsIgnoreCase(wantedExtension);
                    while (true) {
                        String path = string(tree);
                        if (path.isEmpty()) break;
                        while (true) {
                            String stem = string(tree);
                            if (stem.isEmpty()) break;
                            ((Buffer) tree).position(tree.position() + 4); // CRC
                            // After the CRC comes a two-byte preload length; the jump below skips
                            // 12 fixed bytes plus that many preload bytes to reach the next stem.
                            int preload = Short.toUnsignedInt(tree.getShort());
                            ((Buffer) tree).position(Math.addExact(tree.position(), preload + 12));
                            if (wanted) {
                                // A path of a single space denotes the root: extension "bsp", path
                                // " ", stem "x" yields "x.bsp", while path "maps" yields
                                // "maps/x.bsp".
                                entries.add((path.equals(" ") ? "" : path + "/")
                                    + stem + "." + extension);
                            }
                        }
                    }
                }
            } catch (BufferUnderflowException | IllegalArgumentException | ArithmeticException e) {
                throw new IOException("Corrupt VPK tree", e);
            }
        }
    }

    private static String string(ByteBuffer input) throws IOException {
        int start = input.position();
        // Reads up to and including the NUL terminator; running off the end throws
        // BufferUnderflowException, which vpkEntries converts.
        while (input.get() != 0) {
            // Strings longer than 4096 bytes are refused, so a tree without terminators cannot
            // make this loop scan huge spans.
            if (input.position() - start > 4096) throw new IOException("VPK path is too long");
        }
        // Uses the backing array from ByteBuffer.wrap, whose offset is zero; ISO-8859-1 maps each
        // byte to exactly one char, and the length excludes the NUL.
        return new String(input.array(), start, input.position() - start - 1,
            StandardCharsets.ISO_8859_1);
    }

    /* ---------------------------------------------------------- category rules */

    private static void names(String category, String... prefixes) {
        for (String prefix : prefixes) MAP_NAMES.put(prefix, category);
    }

    /** Name up to and including the first underscore, or null without an underscore. */
    public static String prefix(String name) {
        int underscore = name.indexOf('_');
        // "gm_flatgrass" gives "gm_"; "lobby" gives null, so only exact lookups apply to it.
        return underscore < 0 ? null : name.substring(0, underscore + 1);
    }

    public static boolean ignored(String map) {
        String lower = map.toLowerCase(Locale.ROOT);
        String prefix = prefix(lower);
        // The input is lower-cased first, so callers may pass any case.
        if (IGNORE_MAPS.contains(lower) || prefix != null && IGNORE_MAPS.contains(prefix)) return true;
        for (String pattern : IGNORE_PATTERNS) {
            // For example "background01" matches "^background" and is dropped.
            if (LuaPattern.find(lower, pattern)) return true;
        }
        return false;
    }

    /** Gamemode category for a map, or null when nothing matches. */
    public static String category(String map, Map<String, String> patterns) {
        String lower = map.toLowerCase(Locale.ROOT);
        String prefix = prefix(lower);
        // Exact names are checked before the prefix so a specific name can override its prefix:
        // "cp_docks" gives Blade Symphony, while "cp_dustbowl" falls back to the "cp_" prefix.
        String name = MAP_NAMES.get(lower);
        if (name == null && prefix != null) name = MAP_NAMES.get(prefix);
        if (name != null) return name;

        // Built-in patterns run before the caller's, so "c5m1" resolves here even if a gamemode
        // declares a broader pattern.
        for (Map.Entry<String, String> pattern : MAP_PATTERNS.entrySet()) {
            if (LuaPattern.find(lower, pattern.getKey())) return pattern.getValue();
        }
        // patterns may be null, in which case only the built-in rules apply; "gm_construct" then
        // stays uncategorized because its Sandbox rule lives in gamemodePatterns.
        if (patterns != null) {
            for (Map.Entry<String, String> pattern : patterns.entrySet()) {
                if (LuaPattern.find(lower, pattern.getKey())) return pattern.getValue();
            }
        }
        return null;
    }

    /** Built-in Sandbox/TTT patterns plus the map patterns declared by each gamemode's .txt file. */
    public static Map<String, String> gamemodePatterns(File gmod, List<File> addons) {
        // Insertion order is match order in category(); re-putting an existing rule keeps its
        // original position but replaces its title.
        Map<String, String> patterns = new LinkedHashMap<>();
        patterns.put("^gm_", SANDBOX);
        patterns.put("^gmod_", SANDBOX);
        patterns.put("^phys_", SANDBOX);
        patterns.put("^ttt_", "Trouble in Terrorist Town");
        // Active addons come first and the main game folder last, so a rule declared in both ends
        // with the main folder's title.
        List<File> folders = new ArrayList<>(addons);
        folders.add(gmod);
        for (File folder : folders) {
            File[] modes = new File(folder, "gamemodes").listFiles();
            if (modes == null) continue;
            Arrays.sort(modes, Comparator.comparing(File::getName));
            for (File mode : modes) {
                // Each gamemode folder's definition is the .txt file named after that folder, as
                // in gamemodes/foo/foo.txt.
                File txt = new File(mode, mode.getName() + ".txt");
                if (!txt.isFile() || txt.length() > 262_144) continue;
                try {
                    KeyValues parsed = KeyValues.parse(new String(
                        Files.readAllBytes(txt.toPath()), StandardCharsets.UTF_8));
                    if (parsed == null) continue;
                    // The "maps" value holds '|'-separated Lua patterns: "^ph_|^prop_" adds two
                    // rules with the same title.
                    String rules = parsed.value("maps", "");
                    String title = parsed.value("title", "");
                    if (title.isEmpty()) title = "Unnammed Gamemode";
                    // Definitions without map rules add nothing, even when they have a title.
                    if (rules.isEmpty()) continue;
                    for (String rule : rules.split("\\|")) {
                        // Rules are lower-cased because the map names they are tested against are
                        // lower case.
                        if (!rule.isEmpty()) patterns.put(rule.toLowerCase(Locale.ROOT), title);
                    }
                } catch (IOException ignored) {
                    // Skip one broken gamemode definition.
                }
            }
        }
        return patterns;
    }

    /**
     * Parses like C atoi: optional leading whitespace and sign, then digits up to the first
     * non-digit; "  -3x" gives -3 and "abc" gives 0.
     */
    private static int atoi(String value) {
        int i = 0;
        while (i < value.length() && Character.isWhitespace(value.charAt(i))) i++;
        int sign = 1;
        if (i < value.length() && (value.charAt(i) == '-' || value.charAt(i) == '+')) {
            if (value.charAt(i++) == '-') sign = -1;
        }
        int result = 0;
        // Accumulation stops once the value reaches 100,000,000, which keeps the result within int
        // range for long digit runs.
        while (i < value.length() && Character.isDigit(value.charAt(i)) && result < 100_000_000) {
            result = result * 10 + (value.charAt(i++) - '0');
        }
        return sign * result;
    }

    /* ------------------------------------------------------------ KeyValues */

    /** Small Valve KeyValues parser for the config and gamemode files read here. */
    public static final class KeyValues {
        final String key;
        final String value;
        /**
         * Filled only for block nodes; a leaf node has a non-null value and no children.
         */
        final List<KeyValues> children = new ArrayList<>();

        public KeyValues(String key, String value) {
            this.key = key;
            this.value = value;
        }

        /**
         * Returns the first direct child whose key matches ignoring case and that has a plain
         * value; nested blocks with the same key are passed over.
         */
        public String value(String childKey, String fallback) {
            for (KeyValues child : children) {
                if (child.key.equalsIgnoreCase(childKey) && child.value != null) return child.value;
            }
            return fallback;
        }

        public static KeyValues parse(String text) {
            Tokenizer tokenizer = new Tokenizer(text);
            // The text must start with a name followed by '{'; a brace as the name, or any other
            // second token, yields null.
            String root = tokenizer.next();
            if (root == null || root.equals("{") || root.equals("}")) return null;
            if (!"{".equals(tokenizer.next())) return null;
            KeyValues result = new KeyValues(root, null);
            // Text after the root block's closing brace is ignored.
            return result.block(tokenizer, 0) ? result : null;
        }

        private boolean block(Tokenizer tokenizer, int depth) {
            // Nesting deeper than 32 blocks fails the parse, bounding recursion on hostile input.
            if (depth > 32) return false;
            while (true) {
                String key = tokenizer.next();
                // End of input before the closing brace fails the whole parse, so a truncated file
                // gives null rather than a partial tree.
                if (key == null) return false;
                if (key.equals("}")) return true;
                String value = tokenizer.next();
                // A brace where a key is expected, or a value that closes the block, is rejected
                // as malformed.
                if (value == null || key.equals("{") || value.equals("}")) return false;
                if (value.equals("{")) {
                    KeyValues child = new KeyValues(key, null);
                    if (!child.block(tokenizer, depth + 1)) return false;
                    children.add(child);
                } else {
                    children.add(new KeyValues(key, value));
                }
            }
        }

        public static final class Tokenizer {
            final String text;
            int pos;
            public Tokenizer(String text) {
                // Removes byte-order marks anywhere in the text, not only at the start.
                this.text = text.replace("\uFEFF", "");
            }

            public String next() {
                while (true) {
                    while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
                    // A "//" comment is recognized only at the start of a token and runs to the
                    // end of the line.
                    if (text.startsWith("//", pos)) {
                        while (pos < text.length() && text.charAt(pos) != '\n') pos++;
                        continue;
                    }
                    // A bracketed condition such as [$WIN32] is skipped whole, and an unclosed '['
                    // swallows the rest of the text.
                    if (pos < text.length() && text.charAt(pos) == '[') {
                        int close = text.indexOf(']', pos);
                        pos = close < 0 ? text.length() : close + 1;
                        continue;
                    }
                    break;
                }
                if (pos >= text.length()) return null;
                char c = text.charAt(pos++);
                if (c == '{' || c == '}') return String.valueOf(c);
                // Quoted strings have no escape handling; an unterminated quote returns everything
                // up to the end of the text.
                if (c == '"') {
                    int start = pos;
                    while (pos < text.length() && text.charAt(pos) != '"') pos++;
                    String quoted = text.substring(start, Math.min(pos, text.length()));
                    if (pos < text.length()) pos++;
                    return quoted;
                }
                int start = pos - 1;
                // An unquoted token ends at whitespace, a brace or a quote, so key{ gives "key"
                // and then "{".
                while (pos < text.length() && !Character.isWhitespace(text.charAt(pos))
                        && "{}\"".indexOf(text.charAt(pos)) < 0) pos++;
                return text.substring(start, pos);
            }
        }
    }

    /* ----------------------------------------------------- Lua pattern subset */

    /** Subset of Lua's pattern matching, enough for the map pattern rules. */
    public static final class LuaPattern {
        private LuaPattern() {}

        public static boolean find(String subject, String pattern) {
            try {
                // A leading '^' anchors the match to position 0; elsewhere the match is tried at
                // every start, including the empty tail, so "" matches any subject.
                if (pattern.startsWith("^")) return match(subject, 0, pattern, 1) >= 0;
                for (int start = 0; start <= subject.length(); start++) {
                    if (match(subject, start, pattern, 0) >= 0) return true;
                }
                return false;
            } catch (RuntimeException ignored) {
                return false; // A malformed pattern simply doesn't match.
            }
        }

        /**
         * Returns the index just past the matched text, or -1; si walks the subject and pi the
         * pattern.
         */
        private static int match(String s, int si, String p, int pi) {
            while (pi != p.length()) {
                char pc = p.charAt(pi);
                // '$' anchors only as the last pattern character; anywhere else it is matched as a
                // literal.
                if (pc == '$' && pi + 1 == p.length()) return si == s.length() ? si : -1;
                int ep = classEnd(p, pi);
                // one tells whether the current subject character matches the single item at
                // pi..ep; it is false at the end of the subject.
                boolean one = si < s.length() && single(s.charAt(si), p, pi, ep);
                if (ep < p.length()) {
                    char suffix = p.charAt(ep);
                    if (suffix == '*') return maxExpand(s, si, p, pi, ep);
                    // '+' needs one match and then continues greedily from the following
                    // character.
                    if (suffix == '+') return one ? maxExpand(s, si + 1, p, pi, ep) : -1;
                    if (suffix == '-') return minExpand(s, si, p, pi, ep);
                    // '?' first tries consuming one character, then falls back to skipping the
                    // item; "ab?c" matches "ac" through the fallback.
                    if (suffix == '?') {
                        if (one) {
                            int result = match(s, si + 1, p, ep + 1);
                            if (result >= 0) return result;
                        }
                        pi = ep + 1;
                        continue;
                    }
                }
                if (!one) return -1;
                si++;
                pi = ep;
            }
            return si;
        }

        private static int maxExpand(String s, int si, String p, int pi, int ep) {
            int count = 0;
            while (si + count < s.length() && single(s.charAt(si + count), p, pi, ep)) count++;
            while (count >= 0) {
                int result = match(s, si + count, p, ep + 1);
                if (result >= 0) return result;
                count--;
            }
            return -1;
        }

        private static int minExpand(String s, int si, String p, int pi, int ep) {
            // Lazy: tries the rest of the pattern first and consumes one more matching character
            // only when that fails.
            while (true) {
                int result = match(s, si, p, ep + 1);
                if (result >= 0) return result;
                if (si < s.length() && single(s.charAt(si), p, pi, ep)) si++;
                else return -1;
            }
        }

        /**
         * Returns the index after one pattern item: two characters for %x, up to and including ']'
         * for a set, otherwise one.
         */
        private static int classEnd(String p, int pi) {
            int next = pi + 1;
            char c = p.charAt(pi);
            if (c == '%') {
                if (next >= p.length()) throw new IllegalArgumentException("malformed pattern (ends with '%')");
                return pi + 2;
            }
            if (c == '[') {
                if (next < p.length() && p.charAt(next) == '^') next++;
                // The first character of a set is always taken as a member, so "[]]" is a set
                // containing ']'; a '%' inside a set also consumes the character after it.
                do {
                    if (next >= p.length()) throw new IllegalArgumentException("malformed pattern (missing ']')");
                    char previous = p.charAt(next++);
                    if (previous == '%') next++;
                } while (next >= p.length() || p.charAt(next) != ']');
                return next + 1;
            }
            return next;
        }

        private static boolean single(char c, String p, int pi, int ep) {
            char pc = p.charAt(pi);
            if (pc == '%') return matchClass(c, p.charAt(pi + 1));
            if (pc == '.') return true;
            // ep - 1 is the index of the set's closing ']'.
            if (pc == '[') return matchBracket(c, p, pi, ep - 1);
            return p.charAt(pi) == c;
        }

        private static boolean matchClass(char c, char cl) {
            boolean ok;
            switch (Character.toLowerCase(cl)) {
                // Lower-case class letters select the character kind; an upper-case letter matches
                // the complement, so %D matches any non-digit.
                case 'a': ok = Character.isLetter(c) && c < 128; break;
                case 'c': ok = c < 32 || c == 127; break;
                case 'd': ok = c >= '0' && c <= '9'; break;
                case 'l': ok = c >= 'a' && c <= 'z'; break;
                case 'p': ok = c > 32 && c < 127 && !Character.isLetterOrDigit(c); break;
                case 's': ok = c == ' ' || c >= 9 && c <= 13; break;
                case 'u': ok = c >= 'A' && c <= 'Z'; break;
                case 'w': ok = c < 128 && Character.isLetterOrDigit(c); break;
                case 'x': ok = (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'); break;
                // Any other class character is matched literally, so "%." matches a dot and "%%" a
                // percent sign; no complement applies here.
                default: return cl == c;
            }
            return Character.isUpperCase(cl) ? !ok : ok;
        }

        private static boolean matchBracket(char c, String p, int pi, int ep) {
            // A '^' right after '[' negates the set; the result is then the opposite of
            // membership.
            boolean negate = p.charAt(pi + 1) == '^';
            int cursor = negate ? pi + 2 : pi + 1;
            while (cursor < ep) {
                char first = p.charAt(cursor++);
                if (first == '%') {
                    if (matchClass(c, p.charAt(cursor++))) return !negate;
                } else if (cursor + 1 < ep && p.charAt(cursor) == '-') {
                    char last = p.charAt(cursor + 1);
                    if (first <= c && c <= last) return !negate;
                    cursor += 2;
                } else if (first == c) {
                    return !negate;
                }
            }
            return negate;
        }
    }
}
