/*
 * Moves a finished Steam download from a session folder into the game's content folder, guarded by
 * a small SharedPreferences journal holding the handoff token and profile. install records the
 * journal before moving anything and clears it only after writing a completion marker, so
 * pending() stays true if the process dies mid-move. A later install with the same token and
 * profile resumes, while a different pair is refused until abandon deletes the session folder and
 * clears the journal. isDepotInstalled and stagedDepots decide beforehand which depots still need
 * downloading by probing for marker files.
 */
package com.calvinor.flat;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/** Journaled handoff of downloaded Steam content into the app's content folder. */
public final class SteamInstallBridge {
    private static final String PREFS = "steam_content_handoff";

    private SteamInstallBridge() {}

    private static SharedPreferences journal(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean pending(Context context) {
        // The token key alone marks an unfinished handoff; owner reads the profile written
        // alongside it.
        return journal(context).contains("token");
    }

    public static String owner(Context context) {
        return journal(context).getString("profile", "");
    }

    /**
     * Uses cheap file probes: "platform" needs platform_misc_dir.vpk, "sourceengine" needs both
     * content VPKs and a resolvable folder for every GMOD_HL2_PACKS entry, and a profile's gameDir
     * needs gameinfo.txt or the primary's core VPK under sharedRoot. Any other name counts as
     * installed once it exists as a directory.
     */
    public static boolean isDepotInstalled(File sharedRoot, String dir) {
        if (sharedRoot == null) return false;
        File depot = new File(sharedRoot, dir);
        if (!depot.isDirectory()) return false;
        if ("platform".equalsIgnoreCase(dir)) return new File(depot, "platform_misc_dir.vpk").isFile();
        if ("sourceengine".equalsIgnoreCase(dir)) {
            if (!new File(depot, "content_hl2_dir.vpk").isFile()
                    || !new File(depot, "content_cstrike_dir.vpk").isFile()) return false;
            for (String pack : GameFolder.GMOD_HL2_PACKS) {
                if (GameFolder.hl2PackFolder(sharedRoot, pack) == null) return false;
            }
            return true;
        }
        for (GameContentProfile game : GameContentProfile.all()) {
            if (game.gameDir.equalsIgnoreCase(dir)) {
                return new File(depot, "gameinfo.txt").isFile()
                        || (game.primary != null && game.primary.coreVpkRelPath != null
                        && new File(sharedRoot, game.primary.coreVpkRelPath).isFile());
            }
        }
        return true;
    }

    /** Returns the depots still to fetch; installed non-primary depots are added to alreadyInstalled. */
    public static List<ContentComponent> stagedDepots(GameContentProfile game, File sharedRoot,
                                                      List<String> alreadyInstalled) {
        List<ContentComponent> remaining = new ArrayList<>();
        for (ContentComponent component : game.depots) {
            // The primary depot is always re-queued even when present; e.g. with depots [primary,
            // platform] and platform_misc_dir.vpk in place, the result is [primary] and
            // alreadyInstalled gains "platform".
            if (component != game.primary && isDepotInstalled(sharedRoot, component.dirName)) {
                alreadyInstalled.add(component.dirName);
            } else {
                remaining.add(component);
            }
        }
        return remaining;
    }

    /** Moves or merges each downloaded depot; may be repeated with the same token and profile. */
    public static void install(Context context, File sessionRoot, String profile, String token) throws Exception {
        SharedPreferences prefs = journal(context);
        // A journal left by another token or profile blocks this one; an equal pair means a retry
        // of the same handoff and proceeds.
        if (pending(context) && (!token.equals(prefs.getString("token", ""))
                || !profile.equals(owner(context)))) {
            throw new IOException("Another Steam installation needs recovery");
        }
        GameContentProfile game = GameContentProfile.require(profile);
        if (!sessionRoot.isDirectory()) {
            throw new IOException("Steam download payload directory is missing; retry the download");
        }
        File sharedRoot;
        // Shared storage may narrow to the game's install folder; otherwise content goes under
        // "content" in the app's own root.
        if (Storage.usesSharedContent(context)) {
            sharedRoot = Storage.sharedRoot();
            String installDirectory = GameFolder.installFolder(game);
            if (installDirectory != null) sharedRoot = new File(sharedRoot, installDirectory);
        } else sharedRoot = new File(Storage.root(context), "content");
        Storage.mkdir(sharedRoot);
        GameMedia.protectExistingContent(sharedRoot);

        // Uses commit, not apply, so the journal is on disk before the first move, and a crash
        // after this point leaves pending() true.
        prefs.edit().putString("token", token).putString("profile", profile).commit();
        File[] entries = sessionRoot.listFiles();
        if (entries != null) for (File entry : entries) {
            // Only directories are handed over; loose files in the session folder stay behind.
            if (!entry.isDirectory()) continue;
            GameMedia.hide(entry);
            File destination = new File(sharedRoot, entry.getName());
            if (!destination.exists()) {
                // A fresh destination takes the whole directory in one atomic rename, while an
                // existing one is merged file by file. On a retry, entries moved earlier are no
                // longer in sessionRoot and so are not visited again.
                Files.move(entry.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE);
            } else {
                GameMedia.hide(destination);
                mergeDirectories(entry, destination);
            }
        }
        // Written only after every entry has moved; the journal is cleared after it.
        Storage.atomicText(new File(sharedRoot, ".sourceandroid-complete"),
                "SourceAndroid Steam install\n");
        prefs.edit().clear().apply();
    }

    /**
     * Recurses into subfolders and moves each file over any same-named file; source directories
     * are emptied but stay in place.
     */
    private static void mergeDirectories(File source, File destination) throws IOException {
        Storage.mkdir(destination);
        File[] children = source.listFiles();
        if (children == null) return;
        for (File child : children) {
            File target = new File(destination, child.getName());
            if (child.isDirectory()) mergeDirectories(child, target);
            else Files.move(child.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static void abandon(Context context, File sessionRoot) throws Exception {
        SharedPreferences prefs = journal(context);
        // Does nothing unless a handoff is pending, so an unjournaled session folder is left
        // untouched.
        if (!pending(context)) return;
        if (sessionRoot.exists()) Storage.delete(sessionRoot);
        prefs.edit().clear().apply();
    }
}
