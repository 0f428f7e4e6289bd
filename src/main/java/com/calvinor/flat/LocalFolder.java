/*
 * Turns storage access framework picks and file URIs into plain directories, and builds the target
 * folder for moving game content under a srceng folder on shared storage. path splits a document
 * ID into volume and relative parts and passes the volume to the three-argument volume method.
 * That method tries StorageManager volumes, then fixed mount paths, then /proc/mounts, then the
 * folders from volumes, and otherwise fails with a listing of detected storage. getVolumeDirectory
 * and matchesVolume serve that search, while resolve is a stricter route that accepts only tree
 * URIs on primary shared storage.
 */
package com.calvinor.flat;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class LocalFolder {
    public LocalFolder() {
    }

    /**
     * On API 30 and later this needs all-files access, reported by isExternalStorageManager; below
     * that, a granted WRITE_EXTERNAL_STORAGE runtime permission is enough.
     */
    public static boolean hasAccess(Context context) {
        return Build.VERSION.SDK_INT >= 30
                ? Environment.isExternalStorageManager()
                : context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the canonical target without creating it; a null from GameFolder.installFolder makes
     * the srceng root itself the target. getCanonicalFile resolves symlinks and dot segments and
     * can throw IOException.
     */
    public static File destination(GameContentProfile profile) throws IOException {
        // Moves go under the srceng root, in the profile's install folder if it has one.
        File root = new File(Environment.getExternalStorageDirectory(), "srceng");
        String relative = GameFolder.installFolder(profile);
        File out = relative != null ? new File(root, relative) : root;
        return out.getCanonicalFile();
    }

    /**
     * Unlike the profile overload, this one creates the folder through Storage.mkdir and never
     * reads context. GameMedia.hide runs only when the canonical folder is still named srceng, so
     * it is skipped if canonicalising led to a folder with another name.
     */
    public static File destination(Context context) throws IOException {
        File out = new File(Environment.getExternalStorageDirectory(), "srceng").getCanonicalFile();
        Storage.mkdir(out);
        if ("srceng".equals(out.getName())) GameMedia.hide(out);
        return out;
    }

    public static File resolve(Context context, Uri uri) throws IOException {
        // Only tree URIs from the external storage documents provider pass; a single-document URI
        // or any other provider fails here before any ID is parsed.
        if (!"content".equals(uri.getScheme())
                || !"com.android.externalstorage.documents".equals(uri.getAuthority())
                || !DocumentsContract.isTreeUri(uri)) throw new IOException(
                "Choose the folder under Internal storage. Cloud and other file providers cannot do a direct move.");
        String document = DocumentsContract.getTreeDocumentId(uri);
        // Tree document IDs from this provider take the form volume:relative/path, and only the
        // primary volume is accepted. For example, primary:Games/hl2 keeps the relative part
        // Games/hl2, while an ID naming any other volume is rejected.
        if (!document.startsWith("primary:")) throw new IOException(
                "Fast move requires internal shared storage. USB and SD-card transfers require copying first.");
        File shared = Environment.getExternalStorageDirectory().getCanonicalFile();
        String relative = document.substring("primary:".length());
        File selected = Storage.child(shared, relative);
        // androidData is canonical, and Path.startsWith compares whole name elements, so the
        // Android folder and everything under it is refused, not only Android/data, while a
        // sibling like AndroidGames is not.
        File androidData = new File(shared, "Android").getCanonicalFile();
        if (selected.equals(androidData) || selected.toPath().startsWith(androidData.toPath()))
            throw new IOException("Select your game folder outside Android/data.");
        return selected;
    }

    /** Returns a plain filesystem path for a file URI or a SAF folder picker result. */
    public static File path(Context context, Uri uri) throws IOException {
        if (uri == null) throw new IOException("No folder was selected.");
        // file: URIs skip document ID parsing entirely; the path must already be an existing
        // directory.
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            if (!file.isDirectory()) throw new IOException("Folder does not exist: " + uri.getPath());
            return file.getCanonicalFile();
        }
        if (!"content".equals(uri.getScheme()))
            throw new IOException("Unsupported URI scheme: " + uri.getScheme());
        String document;
        try {
            // Tree URIs give the picked folder's ID and document URIs their own ID, while anything
            // else falls back to the last path segment. Any exception from these provider checks
            // also falls back to that segment.
            document = DocumentsContract.isTreeUri(uri)
                    ? DocumentsContract.getTreeDocumentId(uri)
                    : DocumentsContract.isDocumentUri(context, uri)
                    ? DocumentsContract.getDocumentId(uri)
                    : uri.getLastPathSegment();
        } catch (Throwable ignored) {
            document = uri.getLastPathSegment();
        }
        if (document == null || document.isEmpty())
            throw new IOException("Cannot determine selected folder from " + uri);
        // IDs can arrive percent-encoded, so an encoded colon is decoded here before the raw
        // prefix and colon checks run.
        document = Uri.decode(document);
        // A "raw:" document ID carries a filesystem path; try it directly before
        // treating the ID as volume:relative/path.
        if (document.startsWith("raw:")) document = document.substring(4);
        // An ID that already names a directory wins, e.g. raw:/storage/emulated/0/Games becomes
        // /storage/emulated/0/Games. An ID without a leading slash is resolved against the process
        // working directory and normally fails this check.
        File raw = new File(document);
        if (raw.isDirectory()) return raw.getCanonicalFile();
        // The ID is split at the first colon only: 1234-ABCD:Games/hl2 gives volume 1234-ABCD and
        // relative Games/hl2, and an ID with no colon becomes a volume with an empty relative
        // part. A leading colon, as in :Games, is treated as the primary volume.
        int colon = document.indexOf(':');
        String volume = colon >= 0 ? document.substring(0, colon) : document;
        String relative = colon >= 0 ? document.substring(colon + 1) : "";
        if (volume.isEmpty() && !relative.isEmpty()) volume = "primary";
        // The relative part is passed along so the mount-table and known-folder searches in
        // volume() can prefer a root that actually contains it.
        File root = volume(context, volume, relative);
        if (relative != null && !relative.isEmpty()) {
            File selected = new File(root, relative);
            // The exact child is tried first. If it is missing, Storage.child is tried, and its
            // error is passed on rather than returning the bare volume root.
            if (selected.exists()) return selected.getCanonicalFile();
            root = Storage.child(root, relative);
        }
        // With an empty relative part, the volume root itself is the selection.
        return root;
    }

    private static File volume(Context context, String volume) throws IOException {
        return volume(context, volume, "");
    }

    /**
     * Tries each source in turn and returns the first one that is an existing directory, or null
     * if none is. Only the primary fallback is returned without that directory check.
     */
    private static File getVolumeDirectory(StorageVolume v) {
        if (v == null) return null;

        // API 30+ — official path
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                File d = v.getDirectory();
                if (d != null && d.isDirectory()) return d;
            } catch (Throwable ignored) {}
        }

        // Try hidden methods and fields
        try {
            // getMethod finds public methods only, so this lookup and the getPath one below
            // succeed only where the runtime class exposes them. Any failure is swallowed and the
            // next source is tried.
            java.lang.reflect.Method m = v.getClass().getMethod("getPathFile");
            File f = (File) m.invoke(v);
            if (f != null && f.isDirectory()) return f;
        } catch (Throwable ignored) {}

        try {
            java.lang.reflect.Method m = v.getClass().getMethod("getPath");
            String p = (String) m.invoke(v);
            if (p != null) {
                File f = new File(p);
                if (f.isDirectory()) return f;
            }
        } catch (Throwable ignored) {}

        try {
            // The private fields need setAccessible, and getDeclaredField looks them up on
            // StorageVolume itself rather than on the runtime class.
            java.lang.reflect.Field f = StorageVolume.class.getDeclaredField("mPath");
            f.setAccessible(true);
            Object o = f.get(v);
            if (o instanceof File && ((File) o).isDirectory()) return (File) o;
            if (o instanceof String && new File((String) o).isDirectory()) return new File((String) o);
        } catch (Throwable ignored) {}

        try {
            java.lang.reflect.Field f = StorageVolume.class.getDeclaredField("mInternalPath");
            f.setAccessible(true);
            Object o = f.get(v);
            if (o instanceof File && ((File) o).isDirectory()) return (File) o;
            if (o instanceof String && new File((String) o).isDirectory()) return new File((String) o);
        } catch (Throwable ignored) {}

        // Primary volume
        if (v.isPrimary()) return Environment.getExternalStorageDirectory();

        // Last resort: UUID in /storage
        if (v.getUuid() != null) {
            // For a UUID such as 1234-ABCD, this checks /storage/1234-ABCD.
            File f = new File("/storage", v.getUuid());
            if (f.isDirectory()) return f;
        }

        return null;
    }

    /**
     * Both the request as given and r, the request with every '$' removed and then trimmed, are
     * compared case-insensitively, so $Shared and shared match the same description. The checks
     * run from UUID, to description, to the reflective getId, to the resolved mount directory.
     */
    private static boolean matchesVolume(StorageVolume v, String requested, Context context) {
        // Null or empty requests return false before any volume property is read.
        if (requested == null || requested.isEmpty()) return false;
        String r = requested.replace("$", "").trim();
        if (requested.equalsIgnoreCase(v.getUuid()) || r.equalsIgnoreCase(v.getUuid())) return true;
        try {
            String description = v.getDescription(context);
            if (description != null && (requested.equalsIgnoreCase(description)
                    || r.equalsIgnoreCase(description)
                    || r.equalsIgnoreCase(description.replace("$", "").trim())))
                return true;
            // Loose match on "shared" and "mumu" in both the description and the request.
            if (description != null) {
                // Both sides are lower-cased with Locale.ROOT, so the keyword test does not depend
                // on the device language.
                String d = description.replace("$", "").trim().toLowerCase(Locale.ROOT);
                String n = r.toLowerCase(Locale.ROOT);
                if ((d.contains("shared") && n.contains("shared"))
                        || (d.contains("mumu") && n.contains("mumu"))) return true;
            }
        } catch (Throwable ignored) {}
        try {
            // The id check also accepts a partial match: any id that contains r, ignoring case,
            // counts.
            java.lang.reflect.Method method = v.getClass().getMethod("getId");
            String id = (String) method.invoke(v);
            if (id != null && (requested.equalsIgnoreCase(id) || r.equalsIgnoreCase(id)
                    || id.toLowerCase(Locale.ROOT).contains(r.toLowerCase(Locale.ROOT))))
                return true;
        } catch (Throwable ignored) {}
        // The resolved directory's name is compared with either form of the request, but its full
        // path is compared only with the unstripped request.
        File directory = getVolumeDirectory(v);
        return directory != null && (requested.equalsIgnoreCase(directory.getName())
                || r.equalsIgnoreCase(directory.getName())
                || requested.equalsIgnoreCase(directory.getPath()));
    }

    /**
     * Resolves a storage volume identifier, as found in document IDs, to a local directory.
     */
    private static File volume(Context context, String volume, String relativePath) throws IOException {
        // A null, empty or primary volume maps to canonical shared storage, and home maps to its
        // Documents folder, without consulting StorageManager.
        if (volume == null || volume.isEmpty() || "primary".equalsIgnoreCase(volume))
            return Environment.getExternalStorageDirectory().getCanonicalFile();
        if ("home".equalsIgnoreCase(volume)) {
            return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOCUMENTS).getCanonicalFile();
        }
        // requested is the '$'-stripped, trimmed name used in the path candidates; matchesVolume
        // receives the raw name and strips it itself.
        String requested = volume.replace("$", "").trim();

        // Prefer Android's storage volume map when available.
        List<StorageVolume> volumes = null;
        // If getting the volume list fails, volumes stays null, which skips both StorageManager
        // steps and makes the final error report none.
        try {
            StorageManager storageManager = context.getSystemService(StorageManager.class);
            if (storageManager != null) volumes = storageManager.getStorageVolumes();
        } catch (Throwable ignored) {}
        if (volumes != null) {
            for (StorageVolume v : volumes) {
                if (matchesVolume(v, volume, context)) {
                    File resolved = getVolumeDirectory(v);
                    if (resolved != null && resolved.isDirectory()) return resolved.getCanonicalFile();
                }
            }

            // With exactly one non-primary volume, use its mount point.
            List<StorageVolume> nonPrimary = new ArrayList<>();
            for (StorageVolume v : volumes) if (!v.isPrimary()) nonPrimary.add(v);
            // A single non-primary volume is taken even when nothing matched its name; with zero,
            // two or more, this step is skipped.
            if (nonPrimary.size() == 1) {
                File resolved = getVolumeDirectory(nonPrimary.get(0));
                if (resolved != null && resolved.isDirectory()) return resolved.getCanonicalFile();
            }
        }

        // new File(volume) is resolved against the working directory unless volume starts with a
        // slash.
        File direct = new File(volume);
        File root = new File("/storage", volume);
        // The first existing directory in list order wins. Entries that do not include the name,
        // such as /mnt/shared or /mnt/windows, are accepted whenever they exist, so their position
        // decides whether they beat the name-based entries below them.
        List<File> candidates = java.util.Arrays.asList(
                direct, root,
                new File("/storage", requested),
                new File("/mnt/shared", volume),                    // shared-folder mount
                new File("/mnt/shared", requested),
                new File("/mnt/shared"),
                new File("/mnt/shared/MuMuShared"),
                new File("/mnt/shared_folder"),
                new File("/mnt/windows"),
                new File("/mnt/media_rw", volume),
                new File("/mnt/media_rw", requested),
                new File("/mnt", volume),
                new File("/mnt", requested),
                new File(Environment.getExternalStorageDirectory(), volume),
                new File(Environment.getExternalStorageDirectory(), requested),
                new File("/sdcard", volume), new File("/sdcard", requested),
                new File("/storage/emulated/0", volume),
                new File("/storage/emulated/0", requested)
        );
        List<File> expanded = new ArrayList<>(candidates);
        File mediaRw = new File("/mnt/media_rw");
        File[] mediaRwFiles = mediaRw.isDirectory() ? mediaRw.listFiles() : null;
        // Every child of /mnt/media_rw is appended after the fixed list. If none of those exists,
        // the first listed child that is a directory is returned whatever its name, and listFiles
        // gives no particular order.
        if (mediaRwFiles != null) java.util.Collections.addAll(expanded, mediaRwFiles);
        for (File candidate : expanded) if (candidate.isDirectory()) return candidate.getCanonicalFile();

        // Look through the mount table for the named mount or a shared-folder
        // mount (9p/vboxsf/virtiofs, or "shared"/"mumu" in source or target).
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"))) {
            String line;
            File fallback = null;
            while ((line = reader.readLine()) != null) {
                // Mount table lines are whitespace separated as source, target, type and then
                // options; lines with fewer than three fields are skipped. For a line such as none
                // /mnt/shared 9p rw 0 0, the target is /mnt/shared and the type is 9p.
                String[] parts = line.split("\\s+");
                if (parts.length < 3) continue;
                String mountSource = parts[0], mountTarget = parts[1], mountType = parts[2];
                // A target ending in /volume or /requested returns at once, even after a shared
                // fallback was remembered; for example, volume 1234-ABCD matches
                // /mnt/media_rw/1234-ABCD.
                if (mountTarget.endsWith("/" + volume) || mountTarget.endsWith("/" + requested)
                        || mountTarget.equalsIgnoreCase(volume)) {
                    File resolved = new File(mountTarget);
                    if (resolved.isDirectory()) return resolved.getCanonicalFile();
                }
                boolean shared = mountType.equals("9p") || mountType.equals("vboxsf")
                        || mountType.equals("virtiofs")
                        || mountSource.toLowerCase(Locale.ROOT).contains("shared")
                        || mountSource.toLowerCase(Locale.ROOT).contains("mumu")
                        || mountTarget.toLowerCase(Locale.ROOT).contains("shared")
                        || mountTarget.toLowerCase(Locale.ROOT).contains("mumu");
                if (shared) {
                    File resolved = new File(mountTarget);
                    if (!resolved.isDirectory()) continue;
                    // Prefer a shared mount that contains the requested relative
                    // path; otherwise remember the first one.
                    if (relativePath != null && !relativePath.isEmpty()
                            && new File(resolved, relativePath).exists())
                        return resolved.getCanonicalFile();
                    if (fallback == null) fallback = resolved;
                }
            }
            // The fallback is used only after the whole table has been read without a name match
            // or a shared mount that holds the relative path. Any read or parse error is
            // swallowed, and the search continues below.
            if (fallback != null) return fallback.getCanonicalFile();
        } catch (Throwable ignored) {}

        // Last resort: look for the relative path under any known folder.
        if (relativePath != null && !relativePath.isEmpty()) {
            // Each folder from volumes() is checked for the relative path, and the folder itself
            // is returned rather than the child, so that path() can append the relative part
            // afterwards.
            for (String known : volumes(context)) {
                if (new File(known, relativePath).exists())
                    return new File(known).getCanonicalFile();
            }
        }

        // Provide a helpful error with what we detected
        StringBuilder msg = new StringBuilder();
        // The thrown message lists each StorageManager volume with its description, UUID, primary
        // flag and resolved directory, which prints as null when getVolumeDirectory finds none.
        msg.append("Storage volume '").append(volume).append("' is not accessible as a local directory.\n\n");
        msg.append("Detected storage on this device:\n");
        if (volumes != null && !volumes.isEmpty()) {
            for (StorageVolume v : volumes) {
                msg.append("• ").append(v.getDescription(context))
                        .append(" [UUID: ").append(v.getUuid())
                        .append(", primary: ").append(v.isPrimary())
                        .append(", path: ").append(getVolumeDirectory(v)).append("]\n");
            }
        } else {
            msg.append("• None reported by StorageManager\n");
        }
        msg.append("\nTip: Use 'Play from Folder' and select one of the detected folders or type the path directly.");
        throw new IOException(msg.toString());
    }

    /** Common local folders exposed by emulators and PC-to-Android bridges. */
    public static List<String> volumes(Context context) {
        // Paths are collected in insertion order and deduplicated by exact path string, so two
        // spellings that lead to one folder, such as under /sdcard and /storage/emulated/0, can
        // both appear.
        List<String> result = new ArrayList<>();
        try {
            StorageManager sm = context.getSystemService(StorageManager.class);
            if (sm != null) {
                for (StorageVolume v : sm.getStorageVolumes()) {
                    File d = getVolumeDirectory(v);
                    if (d != null && d.isDirectory() && !result.contains(d.getPath()))
                        result.add(d.getPath());
                }
            }
        } catch (Throwable ignored) {}
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split("\\s+");
                if (parts.length < 3) continue;
                String source = parts[0], target = parts[1], type = parts[2];
                // Only mounts with a shared-folder filesystem type, or the same source and target
                // keywords that volume() uses, are kept.
                if (!(type.equals("9p") || type.equals("vboxsf") || type.equals("virtiofs")
                        || source.toLowerCase(Locale.ROOT).contains("shared")
                        || source.toLowerCase(Locale.ROOT).contains("mumu")
                        || target.toLowerCase(Locale.ROOT).contains("mumu")
                        || target.toLowerCase(Locale.ROOT).contains("shared"))) continue;
                File directory = new File(target);
                if (directory.isDirectory() && !result.contains(directory.getPath()))
                    result.add(directory.getPath());
            }
        } catch (Throwable ignored) {}
        // Fixed fallbacks for shared paths not reported by StorageManager or /proc/mounts.
        String[] fallbacks = {
                new File(Environment.getExternalStorageDirectory(), "$MuMu12Shared").getPath(),
                new File(Environment.getExternalStorageDirectory(), "MuMu12Shared").getPath(),
                new File(Environment.getExternalStorageDirectory(), "$MuMuShared").getPath(),
                new File(Environment.getExternalStorageDirectory(), "srceng").getPath(),
                new File(Environment.getExternalStorageDirectory(), "Download/srceng").getPath(),
                "/sdcard/$MuMu12Shared",
                "/sdcard/MuMu12Shared",
                "/sdcard/$MuMuShared",
                "/storage/$MuMu12Shared",
                "/storage/MuMu12Shared",
                "/mnt/shared",
                "/mnt/shared/MuMuShared",
                "/mnt/shared_folder",
                "/mnt/windows"
        };
        // The fixed fallbacks come last, and each is added only if it exists as a directory and
        // its path is not already listed.
        for (String path : fallbacks) {
            File directory = new File(path);
            if (directory.isDirectory() && !result.contains(directory.getPath()))
                result.add(directory.getPath());
        }
        return result;
    }
}
