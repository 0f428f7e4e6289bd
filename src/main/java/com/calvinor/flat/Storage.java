/*
 * Manages where game content and user saves live on the device and keeps file changes recoverable.
 * Content comes from a user-chosen folder, a shared folder searched across known storage
 * locations, or a private imported copy, in that priority. Whole folders are replaced through a
 * ".previous" backup that recover restores after an interruption. Single files are written through
 * a ".tmp" file first. Saves are exported to and restored from ZIP archives whose entries are
 * confined to save/ and cfg/. Lease provides an exclusive file lock so only one game session or
 * file operation runs at a time.
 */
package com.calvinor.flat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

final class Storage {
    public Storage() {}

    /**
     * Exclusive lock on a lock file, held until close; intended for try-with-resources.
     */
    public static final class Lease implements AutoCloseable {
        final RandomAccessFile file;
        final FileLock lock;

        public Lease(File lock) throws IOException {
            file = new RandomAccessFile(lock, "rw");
            FileLock acquired = null;
            try {
                acquired = file.getChannel().tryLock();
            } catch (OverlappingFileLockException ignored) {
                // The lock is already held within this process.
            } catch (IOException e) {
                file.close();
                throw e;
            }
            // acquired is null both when another process holds the lock (tryLock returns null) and
            // when this process already holds it, so both cases report the same busy message.
            if (acquired == null) {
                file.close();
                throw new IOException("Close the running game or wait for the current file operation to finish.");
            }
            this.lock = acquired;
        }

        @Override
        public void close() throws IOException {
            // The file is closed in finally so a failing release does not leak the descriptor.
            try {
                lock.release();
            } finally {
                file.close();
            }
        }
    }

    /**
     * App-specific external storage when available, otherwise internal files; the folder is
     * created if missing.
     */
    public static File root(Context context) throws IOException {
        File root = context.getExternalFilesDir(null);
        if (root == null) root = context.getFilesDir();
        mkdir(root);
        return root;
    }

    /** User-visible MuMu/Android shared root, matching /sdcard/srceng on emulators. */
    public static File sharedRoot() {
        // Candidates are tried in order: srceng on primary external storage, then the relative
        // names, then the absolute paths; the first existing directory wins.
        File main = new File(Environment.getExternalStorageDirectory(), "srceng");
        if (main.isDirectory()) return main;
        for (String name : new String[]{"Download/srceng", "$MuMu12Shared/srceng",
            "$MuMu12Shared", "$MuMuShared/srceng", "$MuMuShared",
            "MuMuPlayerShared/srceng", "MuMuPlayerShared"}) {
            File candidate = new File(Environment.getExternalStorageDirectory(), name);
            if (candidate.isDirectory()) return candidate;
        }
        for (String absolute : new String[]{"/storage/emulated/0/Download/srceng",
            "/sdcard/Download/srceng", "/sdcard/$MuMu12Shared/srceng",
            "/sdcard/$MuMu12Shared", "/sdcard/$MuMuShared/srceng", "/sdcard/$MuMuShared",
            "/mnt/shared/srceng", "/mnt/shared", "/sdcard/srceng"}) {
            File candidate = new File(absolute);
            if (candidate.isDirectory()) return candidate;
        }
        // When nothing exists, the primary srceng path is returned even though it is not a
        // directory.
        return main;
    }

    /** Shared mod/common files used by Source games, kept outside private storage. */
    public static File sharedCommonRoot() {
        // Tried in order: "common" under sharedRoot, then SourceAndroid/common, then
        // FennoTro/common, falling back to sharedRoot itself.
        File byAppName = new File(sharedRoot(), "common");
        if (byAppName.isDirectory()) return byAppName;
        File publicRoot = new File(Environment.getExternalStorageDirectory(), "SourceAndroid/common");
        if (publicRoot.isDirectory()) return publicRoot;
        File compatibilityRoot = new File(Environment.getExternalStorageDirectory(), "FennoTro/common");
        if (compatibilityRoot.isDirectory()) return compatibilityRoot;
        return sharedRoot();
    }

    /** Folder chosen by the user for a game, or null when none is set. */
    public static String customContent(Context context, String gameId) {
        SharedPreferences preferences = context.getSharedPreferences("storage", Context.MODE_PRIVATE);
        // The per-game key overrides the global one: with "custom_content_portal2" empty and
        // "custom_content" set to "/mnt/games", portal2 resolves to "/mnt/games".
        String value = preferences.getString("custom_content_" + gameId, "");
        if (value.isEmpty()) value = preferences.getString("custom_content", "");
        return value.isEmpty() ? null : value;
    }

    /** Overload for the default game profile. */
    public static String customContent(Context context) {
        return customContent(context, GameContentProfile.DEFAULT.id);
    }

    public static boolean usesSharedContent(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("storage", Context.MODE_PRIVATE);
        // Only the default profile's custom folder is consulted here; without one, the
        // "shared_content" preference decides, and it defaults to true.
        return customContent(context) != null ||
            preferences.getBoolean("shared_content", true);
    }

    /** Returns the custom or shared content folder when set, otherwise the private imported copy. */
    public static File content(Context context, GameContentProfile profile) throws IOException {
        String custom = customContent(context, profile.id);
        if (custom != null) {
            // A custom folder needs file access and must already exist; it is never created here.
            if (!LocalFolder.hasAccess(context))
                throw new IOException("Allow file access to read the game in " + custom + ".");
            File file = new File(custom);
            if (!file.isDirectory()) throw new IOException("Game folder not found: " + custom +
                ". Reconnect its drive or choose the folder again.");
            return GameMedia.protectExistingContent(file);
        }
        if (usesSharedContent(context)) {
            if (!LocalFolder.hasAccess(context))
                throw new IOException("Allow file access to read the game in /storage/emulated/0/srceng.");
            File shared = sharedRoot();
            // Search order: sharedRoot, then each volume with its srceng and Download/srceng
            // subfolders, then fixed emulator paths. The list may hold the same path more than
            // once.
            List<File> candidates = new ArrayList<>();
            candidates.add(shared);
            for (String volume : LocalFolder.volumes(context)) {
                File base = new File(volume);
                candidates.add(base);
                candidates.add(new File(base, "srceng"));
                candidates.add(new File(base, "Download/srceng"));
            }
            candidates.add(new File(Environment.getExternalStorageDirectory(), "srceng"));
            candidates.add(new File(Environment.getExternalStorageDirectory(), "Download/srceng"));
            candidates.add(new File("/storage/emulated/0/Download/srceng"));
            candidates.add(new File("/sdcard/Download/srceng"));
            candidates.add(new File(Environment.getExternalStorageDirectory(), "$MuMu12Shared/srceng"));
            candidates.add(new File(Environment.getExternalStorageDirectory(), "$MuMu12Shared"));
            candidates.add(new File(Environment.getExternalStorageDirectory(), "$MuMuShared/srceng"));
            candidates.add(new File(Environment.getExternalStorageDirectory(), "$MuMuShared"));
            candidates.add(new File("/sdcard/$MuMu12Shared/srceng"));
            candidates.add(new File("/sdcard/$MuMu12Shared"));
            candidates.add(new File("/mnt/shared/srceng"));
            candidates.add(new File("/mnt/shared"));
            for (File candidate : candidates) {
                if (!candidate.isDirectory()) continue;
                try {
                    File found = GameFolder.locate(profile, candidate);
                    // The first candidate where GameFolder.locate returns an existing directory
                    // wins; a candidate whose lookup throws IOException is skipped.
                    if (found != null && found.isDirectory()) return GameMedia.protectExistingContent(found);
                } catch (IOException ignored) {
                    // Continue checking the remaining shared locations.
                }
            }
            // With shared content enabled but the game found nowhere, the shared root is returned
            // so later checks can report it as not ready.
            return GameMedia.protectExistingContent(shared);
        }
        return GameMedia.protectExistingContent(new File(root(context), "content"));
    }

    /** Overload for the default profile. */
    public static File content(Context context) throws IOException {
        return content(context, GameContentProfile.DEFAULT);
    }

    /** Recover an interrupted import of the default content unless a custom folder is used. */
    public static void recoverContent(Context context) throws IOException {
        // Only private or shared content is recovered; a user-chosen folder is left as it is.
        if (customContent(context) == null) recover(content(context));
    }

    /**
     * Content directory for the engine. A custom folder is exposed through a symlink in
     * private storage when possible.
     */
    public static File engineContent(Context context, GameContentProfile profile)
        throws IOException {
        File source = content(context, profile);
        // The symlink gives the engine a stable private path; if the link cannot be created, link
        // returns the real folder instead.
        return customContent(context, profile.id) != null
            ? link(new File(context.getFilesDir(), "custom-content-" + profile.id), source) : source;
    }

    /** Overload for the default profile. */
    public static File engineContent(Context context) throws IOException {
        return engineContent(context, GameContentProfile.DEFAULT);
    }

    public static File link(File link, File target) throws IOException {
        Path linkPath = link.toPath();
        // A link already pointing at target is reused. Any other link or a regular file is deleted
        // and recreated. A directory or other existing entry is never removed.
        if (java.nio.file.Files.isSymbolicLink(linkPath)) {
            if (java.nio.file.Files.readSymbolicLink(linkPath).equals(target.toPath())) return link;
            java.nio.file.Files.delete(linkPath);
        } else if (link.isFile()) {
            java.nio.file.Files.delete(linkPath);
        } else if (link.exists()) {
            throw new IOException("Cannot replace " + link);
        }
        try {
            java.nio.file.Files.createSymbolicLink(linkPath, target.toPath());
            return link;
        } catch (Exception e) {
            // Callers always receive a usable path, either the link or the target.
            return target; // Fall back to the target itself when the link cannot be created.
        }
    }

    public static File user(Context context, GameContentProfile profile) throws IOException {
        // Per-game user data lives under root/user/<gameDir>, separate from content so it survives
        // content replacement.
        File user = new File(root(context), "user/" + profile.gameDir);
        mkdir(user);
        return user;
    }

    /** Overload for the default profile. */
    public static File user(Context context) throws IOException {
        return user(context, GameContentProfile.DEFAULT);
    }

    public static void mkdir(File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory.getName());
        }
    }

    /** Resolve a relative logical path, rejecting absolute paths and traversal components. */
    public static File child(File root, String relative) throws IOException {
        // Empty, backslash, NUL and absolute paths are rejected before any file access.
        if (relative.isEmpty() || relative.indexOf('\\') >= 0 || relative.indexOf('\0') >= 0 ||
            relative.startsWith("/")) throw new IOException("Invalid file path");
        for (String part : relative.split("/")) {
            // Splitting "save//a" or "save/../x" yields an empty or ".." part, so both are
            // rejected.
            if (part.isEmpty() || part.equals(".") || part.equals(".."))
                throw new IOException("Invalid file path component");
        }
        File result = new File(root, relative);
        File canonicalRoot = root.getCanonicalFile();
        File canonicalResult = result.getCanonicalFile();
        // The canonical check also catches symbolic links inside root that point elsewhere: root
        // /u and "save/a" give /u/save/a, which starts with "/u/". The returned file is the
        // canonical one.
        if (!canonicalResult.getPath().startsWith(canonicalRoot.getPath() + File.separator))
            throw new IOException("File path escapes its destination");
        return canonicalResult;
    }

    /** Remove a file tree without following symbolic links. */
    public static void delete(File file) throws IOException {
        // A link is deleted as an entry, so the tree it points to is untouched.
        if (java.nio.file.Files.isSymbolicLink(file.toPath())) {
            java.nio.file.Files.delete(file.toPath());
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) throw new IOException("Cannot list " + file);
            for (File child : children) delete(child);
        }
        // A path that does not exist is a no-op.
        if (file.exists() && !file.delete()) throw new IOException("Cannot remove " + file);
    }

    public static void atomicText(File destination, String text) throws IOException {
        atomicBytes(destination, text.getBytes(StandardCharsets.UTF_8));
    }

    public static void atomicBytes(File destination, byte[] data) throws IOException {
        mkdir(destination.getParentFile());
        // The ".tmp" sibling sits in the same folder, so the final move is a rename. A stale .tmp
        // from an earlier failure is overwritten.
        File temporary = new File(destination.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temporary)) {
            out.write(data);
            // Data is synced before the move so a replaced destination never refers to unwritten
            // bytes.
            out.getFD().sync();
        }
        java.nio.file.Files.move(temporary.toPath(), destination.toPath(),
            StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Undoes an interrupted publish: if "save" is missing but "save.previous" exists, the backup
     * is renamed back. When the folder exists, the backup is left alone.
     */
    public static void recover(File folder) throws IOException {
        File backup = new File(folder.getPath() + ".previous");
        if (!folder.exists() && backup.exists() && !backup.renameTo(folder)) {
            throw new IOException("Could not recover the previous installation");
        }
    }

    public static void recoverUser(File user) throws IOException {
        for (String name : new String[]{"save", "cfg"}) recover(new File(user, name));
    }

    public static void publish(File stagedFolder, File destination) throws IOException {
        // Recovery runs first so an interrupted earlier publish is restored before its backup
        // could be deleted on the next line.
        recover(destination);
        File backup = new File(destination.getPath() + ".previous");
        if (backup.exists()) delete(backup);

        // Two local renames keep the previous folder intact if the device stops between them.
        boolean hadPrevious = destination.exists();
        if (hadPrevious && !destination.renameTo(backup))
            throw new IOException("Cannot preserve previous installation");
        // If the staged rename fails: with no previous folder, or after the previous one is
        // renamed back, the error says activation failed; only when renaming back also fails does
        // the message point to the backup.
        if (!stagedFolder.renameTo(destination)) {
            if (!hadPrevious || backup.renameTo(destination)) {
                throw new IOException("Cannot activate imported files");
            }
            // The original files remain in backup. They must not be deleted automatically.
            throw new IOException("Import failed; previous files are in " + backup);
        }
        // The backup is removed only after the staged folder is in place.
        if (backup.exists()) delete(backup);
    }

    /**
     * Readiness depends on the content source. Garry's Mod has its own check. A custom folder must
     * pass GameFolder.check. Shared content needs gameinfo.txt or the profile's core VPK, or for
     * portal2 a completion marker or both VPKs. A private copy needs ".complete" or gameinfo.txt.
     */
    public static boolean ready(Context context, GameContentProfile profile) {
        try {
            File content = content(context, profile);
            if ("garrysmod".equals(profile.id)) return GameFolder.garrysModReady(content);
            if (customContent(context, profile.id) != null) {
                GameFolder.check(profile, content);
                return true;
            }
            if (usesSharedContent(context)) {
                if ("portal2".equals(profile.id)) {
                    return new File(content, ".sourceandroid-complete").isFile() ||
                        (new File(content, "portal2/pak01_dir.vpk").isFile() &&
                            new File(content, "portal2_dlc1/pak01_dir.vpk").isFile());
                }
                File gameDir = new File(content, profile.gameDir);
                if (!gameDir.isDirectory()) return false;
                return new File(gameDir, "gameinfo.txt").isFile() || (profile.primary != null &&
                    profile.primary.coreVpkRelPath != null &&
                    new File(content, profile.primary.coreVpkRelPath).isFile());
            }
            return new File(content, ".complete").isFile() ||
                new File(content, profile.gameDir + "/gameinfo.txt").isFile();
        } catch (IOException ignored) {
            return false;
        }
    }

    /** Overload for the default profile. */
    public static boolean ready(Context context) {
        return ready(context, GameContentProfile.DEFAULT);
    }

    public static Lease lock(Context context) throws IOException {
        // The lock file is shared across profiles, so one lease blocks all games; the caller must
        // close it.
        return new Lease(new File(root(context), "session.lock"));
    }

    public static void exportSaves(File user, OutputStream output) throws IOException {
        // Closing the ZipOutputStream also closes the given output stream.
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(output))) {
            for (String name : new String[]{"save", "cfg"}) {
                File folder = new File(user, name);
                if (folder.isDirectory()) zipDir(user, folder, zip);
            }
        }
    }

    private static void zipDir(File user, File file, ZipOutputStream zip) throws IOException {
        // Symbolic links are left out of the archive.
        if (java.nio.file.Files.isSymbolicLink(file.toPath())) return;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) throw new IOException("Cannot read saves");
            for (File child : children) zipDir(user, child, zip);
        } else {
            // Entry names are relative to the user folder, such as "save/slot1.sav", matching what
            // restoreSaves accepts.
            zip.putNextEntry(new ZipEntry(user.toPath().relativize(file.toPath()).toString()));
            try (InputStream in = new FileInputStream(file)) {
                // Each exported file is capped at 1 GiB.
                copy(in, zip, 1024L * 1024L * 1024L);
            }
            zip.closeEntry();
        }
    }

    public static long copy(InputStream input, OutputStream output, long limit)
        throws IOException {
        final byte[] buffer = new byte[256 * 1024];
        long total = 0;
        int count;
        // The total is checked before writing, so the chunk that crosses the limit is never
        // written: with a limit of 300 KiB, the second 256 KiB read raises the total to 512 KiB
        // and throws.
        while ((count = input.read(buffer)) != -1) {
            total += count;
            if (total > limit) throw new IOException("File exceeds the supported size");
            output.write(buffer, 0, count);
        }
        return total;
    }

    public static void restoreSaves(File user, InputStream rawInput) throws IOException {
        // An interrupted earlier restore is recovered before the current saves are read.
        recoverUser(user);
        final long limit = 1024L * 1024L * 1024L;
        final int maxEntries = 20_000;
        // Staging sits beside the user folder, so publish can move folders by rename; a staging
        // folder left by a failed attempt is removed first.
        File staging = new File(user.getParentFile(), "restore.pending");
        if (staging.exists()) delete(staging);
        mkdir(staging);
        Set<String> names = new HashSet<>();
        try (ZipInputStream input = new ZipInputStream(new BufferedInputStream(rawInput))) {
            ZipEntry entry;
            int entries = 0;
            long total = 0;
            while ((entry = input.getNextEntry()) != null) {
                if (++entries > maxEntries) throw new IOException("Backup contains too many files");
                String name = entry.getName();
                if (!name.startsWith("save/") && !name.startsWith("cfg/"))
                    throw new IOException("Backup must contain only save/ and cfg/ files");
                if (!names.add(name)) throw new IOException("Duplicate backup entry");
                // child also rejects traversal, and the save/ and cfg/ prefix check above keeps
                // entries away from other files.
                File destination = child(staging, name);
                if (entry.isDirectory()) {
                    mkdir(destination);
                } else {
                    mkdir(destination.getParentFile());
                    try (OutputStream out = new FileOutputStream(destination)) {
                        // limit - total makes the 1 GiB cap apply to all entries together: after
                        // 900 MiB, the next entry may add at most 124 MiB.
                        total += copy(input, out, limit - total);
                    }
                }
                input.closeEntry();
            }
            // An archive with no entries is refused before any current saves are touched.
            if (entries == 0) throw new IOException("The selected backup is empty");
        }
        // Keep a backup of the current saves before replacing them.
        File safety = new File(user.getParentFile(), "before-restore.zip");
        // The snapshot of current saves is written only after the whole archive has been
        // extracted.
        exportSaves(user, new FileOutputStream(safety));

        for (String name : new String[]{"save", "cfg"}) {
            File source = new File(staging, name);
            // Folders missing from the backup are not published, so their current contents stay.
            if (source.exists()) publish(source, new File(user, name));
        }
        // Staging is removed only on success; after an error it remains until the next restore
        // deletes it.
        delete(staging);
    }
}
