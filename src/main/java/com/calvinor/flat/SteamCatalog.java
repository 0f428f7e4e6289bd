/*
 * Static rules for mapping Steam content to local games: the app id for each profile, which app
 * ids count as workshop sources for a profile, which depots from app metadata to download, and
 * where each downloaded file is placed locally. depotMatches and proxyWanted filter depots from
 * KeyValue metadata; providedByHalfLife2 and gamePath judge individual file paths.
 */
package com.calvinor.flat;

import in.dragonbra.javasteam.types.KeyValue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

final class SteamCatalog {
    public SteamCatalog() {
    }

    /**
     * Returns a fixed id for three profiles and 220 for every other profile, including DEFAULT.
     */
    public static int appId(GameContentProfile profile) {
        if (profile == GameContentProfile.GARRYSMOD) return 4000;
        if (profile == GameContentProfile.PORTAL) return 400;
        if (profile == GameContentProfile.PORTAL2) return 620;
        return 220;
    }

    /**
     * Each known profile id accepts its own list of app ids; an unknown id accepts none.
     */
    public static boolean workshopApp(GameContentProfile profile, int appId) {
        return switch (profile.id) {
            case "garrysmod" -> appId == 4000;
            case "ep1" -> appId == 220 || appId == 380 || appId == 2177750 || appId == 658920;
            case "ep2" -> appId == 220 || appId == 420 || appId == 2177760 || appId == 658920;
            case "lostcoast" -> appId == 220 || appId == 340 || appId == 658920;
            case "portal" -> appId == 400;
            case "portal2" -> appId == 620;
            case "hl2" -> appId == 220 || appId == 658920;
            default -> false;
        };
    }

    /**
     * A depot is kept only if it has no dlcappid, lists "windows" among its comma-separated oslist
     * (so "windows,macos" passes and "macos" fails), is 32-bit or unmarked, is in the given
     * language, in English or unmarked, and is not low-violence.
     */
    public static boolean depotMatches(KeyValue depot, String language) {
        KeyValue config = depot.get("config");
        String oslist = value(config.get("oslist"));
        String osarch = value(config.get("osarch"));
        String depotLanguage = value(config.get("language"));
        return value(depot.get("dlcappid")).isEmpty()
                && (oslist.isEmpty() || Arrays.asList(oslist.split(",")).contains("windows"))
                && (osarch.isEmpty() || osarch.equals("32"))
                && (depotLanguage.isEmpty() || depotLanguage.equals(language) || depotLanguage.equals("english"))
                && !"1".equals(value(config.get("lowviolence")));
    }

    /**
     * Depots pulled from apps 420, 380 or 340 are wanted only when the profile depends on the
     * matching component; any other depot is always wanted.
     */
    public static boolean proxyWanted(GameContentProfile profile, KeyValue depot) {
        return switch (value(depot.get("depotfromapp"))) {
            case "420" -> profile.dependsOn(ContentComponent.EP2);
            case "380" -> profile.dependsOn(ContentComponent.EPISODIC);
            case "340" -> profile.dependsOn(ContentComponent.LOSTCOAST);
            default -> true;
        };
    }

    /**
     * Turns a missing value into an empty string, so the checks above treat absent keys as unset.
     */
    public static String value(KeyValue value) {
        return value.getValue() == null ? "" : value.getValue();
    }

    public static boolean providedByHalfLife2(File hl2, String steamPath) {
        if (hl2 == null) return false;
        String lower = steamPath.toLowerCase(Locale.ROOT);
        // 13 is the length of "sourceengine/", so only files directly in that folder qualify; for
        // the first pack whose pattern matches, such as pack_dir.vpk or pack_000.vpk, the answer
        // depends on whether that pack resolves to the "hl2" folder.
        if (lower.startsWith("sourceengine/") && lower.indexOf('/', 13) < 0) {
            for (String pack : GameFolder.GMOD_HL2_PACKS) {
                if (lower.matches("sourceengine/" + pack + "_(dir|[0-9]{3})\\.vpk"))
                    return "hl2".equals(GameFolder.hl2PackFolder(hl2, pack));
            }
        }
        return false;
    }

    /**
     * Swaps the path's top folder for the matching component's dirName: with a component whose
     * importDirName is "top" and dirName is "dest", "top/maps/a.bsp" becomes "dest/maps/a.bsp". A
     * path with no folder or no matching component yields null.
     */
    public static String gamePath(Collection<ContentComponent> components, String steamPath) throws IOException {
        String source = SteamFiles.relative(steamPath);
        int first = source.indexOf('/');
        if (first < 0) return null;
        ContentComponent selected = null;
        String top = source.substring(0, first);
        for (ContentComponent candidate : components) {
            // No break, so when several components match, the last one in iteration order wins.
            if (candidate.importDirName.equalsIgnoreCase(top)) selected = candidate;
        }
        if (selected == null) return null;
        String output = selected.dirName + source.substring(first);
        String lower = output.toLowerCase(Locale.ROOT);
        // Binaries, native libraries and the save, custom and download folders are never mapped.
        if (lower.contains("/bin/") || lower.endsWith(".exe") || lower.endsWith(".dll")
                || lower.endsWith(".so") || lower.endsWith(".dylib") || lower.contains("/save/")
                || lower.contains("/custom/") || lower.contains("/download/")) return null;
        return output;
    }
}
