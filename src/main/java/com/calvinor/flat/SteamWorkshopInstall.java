/*
 * Installs a prepared Workshop item folder as "workshop_<id>" inside a game folder and lists the
 * items already installed there. install first resolves any backup left by an interrupted earlier
 * run, then writes an ownership marker into the new content. It stages the content beside the game
 * folder and swaps it in, keeping the old folder as a backup until the swap succeeds. installed
 * and requireOwned both read the same JSON marker, so only folders carrying a marker with the
 * matching id count as managed.
 */
package com.calvinor.flat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class SteamWorkshopInstall {
    /**
     * JSON file written into each installed item; its "id" proves a folder belongs to that item,
     * and its optional "time" is what installed reports.
     */
    private static final String MARKER = ".sourceandroid-workshop.json";

    public SteamWorkshopInstall() {}

    public static void install(File gameDir, SteamDownloads.WorkshopItem item) throws Exception {
        String id = Long.toUnsignedString(item.id); SteamFiles.mkdir(gameDir);
        File active = SteamFiles.inside(gameDir, "workshop_" + id);
        File backup = SteamFiles.inside(gameDir, ".steam-workshop-backup-" + id);
        File legacy = new File(gameDir, ".sourceandroid-disabled-workshop_" + id);
        // The check uses NOFOLLOW_LINKS, so even a dangling symbolic link with the legacy name
        // blocks the update.
        if (java.nio.file.Files.exists(legacy.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS))
            throw new IOException("Enable or remove the legacy disabled Workshop folder before updating it");
        // A leftover backup means an earlier swap stopped midway: if the active folder is gone,
        // the backup becomes active again; otherwise the active folder is kept and the backup is
        // dropped. Either way it must carry this item's marker.
        if (backup.exists()) {
            requireOwned(backup, id);
            if (!active.exists()) SteamFiles.move(backup, active);
            else { requireOwned(active, id); SteamFiles.deleteTree(backup); }
        }
        if (active.exists()) requireOwned(active, id);
        // The disabled flag lives inside the item folder, so it is copied into the new content
        // before the swap to keep a disabled item disabled after the update.
        boolean disabled = new File(active, ".sourceandroid-disabled").exists();
        if (disabled) Files.write(new File(item.folder, ".sourceandroid-disabled").toPath(), new byte[0]);
        JSONObject marker = new JSONObject().put("id", id).put("title", item.title);
        if (item.metadata != null) {
            marker.put("time", item.metadata.optLong("time", 0));
            if (item.metadata.optJSONArray("collections") != null)
                marker.put("collections", item.metadata.optJSONArray("collections"));
        }
        try (FileOutputStream out = new FileOutputStream(new File(item.folder, MARKER))) {
            out.write(marker.toString().getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        File incoming = SteamFiles.inside(gameDir, ".steam-workshop-incoming-" + id);
        SteamFiles.deleteTree(incoming);
        // When the move throws AtomicMoveNotSupportedException, the content is copied instead and
        // item.folder is left in place.
        try { SteamFiles.move(item.folder, incoming); }
        catch (java.nio.file.AtomicMoveNotSupportedException ignored) {
            copyTree(item.folder, incoming);
        }
        // The old folder is kept as the backup until the new one is in place; if the second move
        // fails, the backup is moved back and the error is rethrown.
        if (active.exists()) SteamFiles.move(active, backup);
        try { SteamFiles.move(incoming, active); }
        catch (Exception e) {
            if (!active.exists() && backup.exists()) SteamFiles.move(backup, active);
            throw e;
        }
        SteamFiles.deleteTree(backup);
    }

    /**
     * Maps each item id to {time, 0}, where time is the marker's "time" or 0, also counting
     * folders renamed with the legacy disabled prefix. Folders without a readable, matching marker
     * are skipped, as is any folder whose read or parse throws.
     */
    public static Map<Long, long[]> installed(File gameDir) {
        Map<Long, long[]> result = new HashMap<>();
        File[] children = gameDir.listFiles(); if (children == null) return result;
        for (File folder : children) {
            String folderName = folder.getName();
            // 24 is the length of ".sourceandroid-disabled-", so "...disabled-workshop_42" is read
            // as "workshop_42".
            if (folderName.startsWith(".sourceandroid-disabled-")) folderName = folderName.substring(24);
            if (!folderName.matches("workshop_[0-9]{1,20}")) continue;
            File marker = new File(folder, MARKER);
            try {
                if (!marker.isFile() || java.nio.file.Files.isSymbolicLink(marker.toPath()) ||
                    marker.length() > 64 * 1024) continue;
                JSONObject object = new JSONObject(new String(java.nio.file.Files.readAllBytes(marker.toPath()),
                    StandardCharsets.UTF_8));
                // 9 strips "workshop_"; a 20-digit number above the unsigned 64-bit range throws
                // and the folder is skipped. "workshop_007" parses to 7 and only matches a marker
                // id of "7".
                long id = Long.parseUnsignedLong(folderName.substring(9));
                if (Long.toUnsignedString(id).equals(object.optString("id")))
                    result.put(id, new long[]{object.optLong("time", 0), 0});
            } catch (Exception ignored) {}
        }
        return result;
    }
    /**
     * Recursive copy that rejects symbolic links at any depth; Files.copy without options fails if
     * a destination file already exists.
     */
    private static void copyTree(File source, File destination) throws IOException {
        if (java.nio.file.Files.isSymbolicLink(source.toPath()))
            throw new IOException("Symbolic links are not allowed in Workshop content");
        if (source.isDirectory()) {
            SteamFiles.mkdir(destination); File[] children = source.listFiles();
            if (children == null) throw new IOException("Cannot read prepared Workshop content");
            for (File child : children) copyTree(child, new File(destination, child.getName()));
        } else java.nio.file.Files.copy(source.toPath(), destination.toPath());
    }

    /**
     * Throws unless the folder holds a regular, non-link marker of at most 64 KiB whose "id"
     * equals the given id.
     */
    private static void requireOwned(File folder, String id) throws Exception {
        File marker = new File(folder, MARKER);
        if (!marker.isFile() || java.nio.file.Files.isSymbolicLink(marker.toPath()) ||
            marker.length() > 64 * 1024)
            throw new IOException("Workshop destination contains unmanaged files; rename it before installing");
        if (!id.equals(new JSONObject(new String(java.nio.file.Files.readAllBytes(marker.toPath()),
            StandardCharsets.UTF_8)).optString("id")))
            throw new IOException("Workshop destination belongs to another item");
    }
}
