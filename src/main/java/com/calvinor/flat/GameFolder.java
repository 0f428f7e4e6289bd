package com.calvinor.flat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Locates or validates an
 * extracted game directory on disk. A valid directory contains one or more folders
 * such as {@code portal2} (with its {@code pak01_dir.vpk}) plus {@code portal2_dlc1},
 * {@code portal2_dlc2}, {@code update}, {@code portal2_platform} and
 * optional content folders such as {@code portal2_<language>}.
 */
final class GameFolder {
    /** Folders that must exist and be non-empty before loading. */
    static final List<String> PORTAL2_REQUIRED = Arrays.asList(
            "portal2", "portal2_dlc1", "portal2_dlc2", "update", "portal2_platform");

    /**
     * Paths to descend when searching for a profile's valid game folder.
     */
    static final Map<String, List<String>> NESTED_PATHS_BY_PROFILE;
    static {
        Map<String, List<String>> m = new HashMap<>();
        m.put("garrysmod", Arrays.asList(
                "srceng", "GarrysMod", "common/GarrysMod", "steamapps/common/GarrysMod",
                "SteamLibrary/steamapps/common/GarrysMod", "Steam/steamapps/common/GarrysMod"
        ));
        m.put("portal2", Arrays.asList(
                "Portal 2", "portal2", "common/Portal 2", "srceng",
                "srceng/Portal 2", "srceng/portal2",
                "steamapps/common/Portal 2",
                "SteamLibrary/steamapps/common/Portal 2",
                "Steam/steamapps/common/Portal 2"
        ));
        // Source Engine games
        m.put("portal",   Arrays.asList("Portal", "portal", "common/Portal", "srceng", "srceng/Portal", "srceng/portal", "steamapps/common/Portal", "SteamLibrary/steamapps/common/Portal", "Steam/steamapps/common/Portal"));
        m.put("hl2",      Arrays.asList("Half-Life 2", "hl2", "common/Half-Life 2", "srceng", "srceng/Half-Life 2", "srceng/hl2", "steamapps/common/Half-Life 2", "SteamLibrary/steamapps/common/Half-Life 2", "Steam/steamapps/common/Half-Life 2"));
        m.put("ep1",      Arrays.asList("Half-Life 2/episodic", "episodic", "Half-Life 2 Episode One", "common/Half-Life 2 Episode One", "steamapps/common/Half-Life 2 Episode One", "common/Half-Life 2/episodic", "srceng/Half-Life 2/episodic", "srceng/episodic"));
        m.put("ep2",      Arrays.asList("Half-Life 2/ep2", "ep2", "Half-Life 2 Episode Two", "common/Half-Life 2 Episode Two", "steamapps/common/Half-Life 2 Episode Two", "common/Half-Life 2/ep2", "srceng/Half-Life 2/ep2", "srceng/ep2"));
        m.put("lostcoast", Arrays.asList("Half-Life 2/lostcoast", "lostcoast", "Half-Life 2 Lost Coast", "common/Half-Life 2 Lost Coast", "steamapps/common/Half-Life 2 Lost Coast", "srceng/Half-Life 2/lostcoast", "srceng/lostcoast"));
        NESTED_PATHS_BY_PROFILE = Collections.unmodifiableMap(m);
    }

    /**
     * Half-Life 2 packs Garry's Mod needs, found under either {@code sourceengine/}
     * or {@code hl2/}.
     */
    static final List<String> GMOD_HL2_PACKS = Collections.unmodifiableList(Arrays.asList(
            "hl2_textures",
            "hl2_sound_vo_english",
            "hl2_sound_misc",
            "hl2_misc"
    ));

    public GameFolder() {}

    /** Install subfolder for the profile: {@code portal2} for Portal 2, otherwise null. */
    public static String installFolder(GameContentProfile profile) {
        if (profile == null) return null;
        if ("portal2".equals(profile.id)) return "portal2";
        return null;
    }

    private static boolean nonEmpty(File file) {
        // A zero-length file counts as missing, and a directory with the expected name fails
        // isFile.
        return file.isFile() && file.length() > 0L;
    }

    /** Folder holding a non-empty {@code <pack>_dir.vpk}, or null if neither layout has it. */
    public static String hl2PackFolder(File parent, String pack) {
        // The sourceengine layout is checked first, so when both layouts hold the pack,
        // "sourceengine" is returned.
        if (nonEmpty(new File(parent, "sourceengine/" + pack + "_dir.vpk"))) return "sourceengine";
        if (nonEmpty(new File(parent, "hl2/" + pack + "_dir.vpk"))) return "hl2";
        return null;
    }

    /** True when this GMod install takes {@code hl2_misc} from the {@code hl2} folder. */
    public static boolean usesHalfLife2Packs(File gmodRoot) {
        // Only hl2_misc is probed. The result is true only when sourceengine lacks it and hl2 has
        // it.
        return "hl2".equals(hl2PackFolder(gmodRoot, "hl2_misc"));
    }

    /** Throws IOException naming the first missing / empty Garry's Mod content file or folder. */
    public static void checkGarrysMod(File gmodRoot) throws IOException {
        // Checks run in this order, so the exception names the first missing item in this
        // sequence.
        core(new File(gmodRoot, "garrysmod"), "garrysmod");
        if (!new File(gmodRoot, "garrysmod/gameinfo.txt").isFile()) {
            throw new IOException("Missing core game file: garrysmod/gameinfo.txt");
        }
        if (!new File(gmodRoot, "platform").isDirectory()) {
            throw new IOException("Missing game folder: platform");
        }
        // Each pack is resolved on its own, so packs may come from different layouts.
        for (String pack : GMOD_HL2_PACKS) {
            if (hl2PackFolder(gmodRoot, pack) == null) {
                throw new IOException("Missing core game file: sourceengine/" + pack
                        + "_dir.vpk (or Half-Life 2's hl2/" + pack + "_dir.vpk)");
            }
        }
    }

    public static boolean garrysModReady(File maybeRoot) {
        // Any IOException becomes false, and its message is dropped.
        try { checkGarrysMod(maybeRoot); return true; } catch (IOException e) { return false; }
    }

    /** Folder names that the user must pick for {@code profile}. */
    public static List<String> requiredFolders(GameContentProfile profile) {
        // A null profile is treated as Portal 2. This returns the shared fixed-size list, so
        // callers must not add to it.
        if (profile == null || "portal2".equals(profile.id)) {
            return PORTAL2_REQUIRED;
        }
        List<String> out = new ArrayList<>();
        // One entry per depot, in depot order. Duplicate dirNames are kept.
        for (ContentComponent c : profile.depots) out.add(c.dirName);
        return out;
    }

    /** Canonical folder name for recognized game content, or null if it is not recognized. */
    public static String destination(String name) {
        // Matching is case-insensitive, and the canonical spelling is returned, e.g. "PLATFORM"
        // gives "platform".
        if ("platform".equalsIgnoreCase(name)) return "platform";
        for (ContentComponent content : ContentComponent.ALL_BY_DIR.values()) {
            if (content.dirName.equalsIgnoreCase(name)) return content.dirName;
        }
        // This regex is case-sensitive and must match the whole name. "portal2_french" and
        // "portal2_dlc1_french" come back unchanged, but "Portal2_French" gives null. The name
        // must be non-null here.
        return name.matches("portal2(?:_dlc[12])?_[a-z]+") ? name : null;
    }

    /** Select recognized game folders, one per destination, preferring the exact name. */
    public static List<String> select(Collection<String> names) {
        // Keyed by destination, so only one name per destination survives. The first name seen is
        // kept unless the exact canonical spelling appears later, e.g. ["PORTAL2", "portal2"]
        // keeps "portal2".
        Map<String, String> out = new TreeMap<>();
        for (String name : names) {
            String destination = destination(name);
            if (destination == null) continue;
            if (!out.containsKey(destination) || name.equals(destination)) out.put(destination, name);
        }
        List<String> list = new ArrayList<>(out.values());
        // The result is sorted by the actual names, not by destination, and the ordering is
        // case-sensitive.
        Collections.sort(list);
        return list;
    }

    public static List<String> select(File parent) throws IOException {
        String[] entries = parent.list();
        // list() returns null when parent is not a directory or cannot be read.
        if (entries == null) throw new IOException("Cannot read the selected folder.");
        List<String> names = new ArrayList<>();
        for (String name : entries) {
            File entry = new File(parent, name);
            // Only recognized names that are directories pass. A plain file with a matching name
            // is ignored.
            if (destination(name) != null && entry.isDirectory()) names.add(name);
        }
        return select(names);
    }

    public static boolean complete(GameContentProfile profile, Collection<String> names) {
        List<String> required = requiredFolders(profile);
        // Both the canonical destination and the raw name are stored lowercased, so a required
        // folder can match either one.
        Set<String> present = new HashSet<>();
        for (String name : names) {
            String destination = destination(name);
            if (destination != null) present.add(destination.toLowerCase(Locale.ROOT));
            // Also accept the name exactly as given
            present.add(name.toLowerCase(Locale.ROOT));
        }
        for (String folder : required) {
            String key = folder.toLowerCase(Locale.ROOT);
            // platform and portal2_platform stand in for each other, in both directions.
            if (key.equals("portal2_platform") && present.contains("platform")) continue;
            if (key.equals("platform") && present.contains("portal2_platform")) continue;
            if (!present.contains(key)) return false;
        }
        return true;
    }

    /** Verify the folder exists and, where one is known, that its core file is present. */
    public static void core(File folder, String name) throws IOException {
        if (!folder.isDirectory()) {
            throw new IOException("Missing game folder: " + name);
        }
        // Only these three folders must hold a non-empty pak01_dir.vpk.
        List<String> portalFolders = Arrays.asList("portal2", "portal2_dlc1", "portal2_dlc2");
        if (portalFolders.contains(name)) {
            File vpk = new File(folder, "pak01_dir.vpk");
            if (!vpk.isFile() || vpk.length() == 0L) {
                throw new IOException("Missing core game file: " + name + "/pak01_dir.vpk");
            }
        } else if ("platform".equals(name) || "portal2_platform".equals(name)) {
            // No core file is checked for platform folders
        } else if ("update".equals(name)) {
            // No core file is checked for the update folder
        } else {
            ContentComponent component = ContentComponent.forDir(name);
            if (component != null && component.coreVpkRelPath != null) {
                // Only the first path segment is dropped, since the folder itself is already
                // given. For example, "a/b/c.vpk" is looked up as "b/c.vpk".
                String relPath = component.coreVpkRelPath.contains("/")
                        ? component.coreVpkRelPath.substring(component.coreVpkRelPath.indexOf('/') + 1)
                        : component.coreVpkRelPath;
                File core = new File(folder, relPath);
                // A gameinfo.txt in the folder is accepted instead
                if (!(core.isFile() && core.length() > 0) && !new File(folder, "gameinfo.txt").isFile()) {
                    // The message shows only the file name, not its relative path.
                    throw new IOException("Missing core game file: " + name + "/" + core.getName());
                }
            }
        }
    }

    public static void check(GameContentProfile profile, File parent) throws IOException {
        // Garry's Mod skips requiredFolders entirely and uses its own checks.
        if (profile != null && "garrysmod".equals(profile.id)) {
            checkGarrysMod(parent);
            return;
        }
        for (String name : requiredFolders(profile)) {
            File folder = new File(parent, name);
            // The fallback happens only when nothing named portal2_platform exists. A plain file
            // with that name blocks the fallback and then fails in core.
            if (name.equals("portal2_platform") && !folder.exists()) {
                name = "platform";
                folder = new File(parent, name);
            }
            core(folder, name);
        }
    }

    public static void check(File parent) throws IOException { check(GameContentProfile.DEFAULT, parent); }

    public static File locate(File selected) throws IOException {
        return locate(GameContentProfile.DEFAULT, selected);
    }

    public static File locate(GameContentProfile profile, File selected) throws IOException {
        // Canonicalizing resolves symlinks and "..", so the returned root is canonical.
        File root = selected.getCanonicalFile();
        if (!root.isDirectory()) throw new IOException("Folder not found: " + root);
        // The selected folder itself is tried first, and reasons for failure are discarded.
        try { check(profile, root); return root; } catch (IOException ignored) { }

        // Try known nested paths specific to this game profile first.
        List<String> nestedPaths = NESTED_PATHS_BY_PROFILE.get(profile.id);
        if (nestedPaths != null) {
            // Paths are tried in list order, and the first that passes wins.
            for (String rel : nestedPaths) {
                File candidate = new File(root, rel);
                if (!candidate.isDirectory()) continue;
                try { check(profile, candidate); return candidate.getCanonicalFile(); }
                catch (IOException ignored) { }
            }
        }

        // Scan one level of subfolders. If that fails, scan one more level into
        // well-known wrapper folders (common, steamapps, srceng, etc.).
        File[] top = root.listFiles();
        // listFiles order is not specified. With several valid installs, the one returned depends
        // on that order.
        if (top != null) for (File child : top) {
            if (!child.isDirectory()) continue;
            // Try the subfolder itself
            try { check(profile, child); return child.getCanonicalFile(); }
            catch (IOException ignored) { }

            // One more level deep for known wrapper folder names.
            String n = child.getName().toLowerCase(Locale.ROOT);
            // These are substring matches on the lowercased name, so any folder containing "share"
            // or "mumu" qualifies.
            boolean looksLikeWrapper = n.equals("srceng") || n.equals("common")
                    || n.equals("steamapps") || n.contains("share") || n.contains("mumu");
            // The second level is scanned only for wrappers, and only after the child itself
            // fails.
            if (looksLikeWrapper) {
                File[] sub = child.listFiles();
                if (sub != null) for (File s : sub) {
                    if (!s.isDirectory()) continue;
                    try { check(profile, s); return s.getCanonicalFile(); }
                    catch (IOException ignored) { }
                }
            }
        }

        // Nothing found — build a detailed error showing what IS in the directory.
        String[] listing = root.list();
        // At most 8 entries are shown, in list() order.
        String contents = listing != null && listing.length > 0
                ? String.join(", ", Arrays.copyOf(listing, Math.min(listing.length, 8)))
                : "empty";
        throw new IOException("Could not find game files for " + profile.displayName
                + " in:\n" + root.getAbsolutePath()
                + "\n\nContents found: [" + contents + "]"
                + "\n\nExpected game folders such as: "
                + String.join(", ", requiredFolders(profile))
                + " (e.g. pak01_dir.vpk).");
    }
}
