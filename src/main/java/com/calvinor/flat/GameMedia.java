package com.calvinor.flat;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/** Keeps game media out of gallery apps and indexes saved screenshots. */
final class GameMedia {
    private GameMedia() {}

    /** Index a saved screenshot so it appears in the gallery. */
    public static void scanScreenshot(Context context, String path,
            MediaScannerConnection.OnScanCompletedListener listener) {
        // The application context is used so the pending scan holds no Activity. The MIME type is
        // always image/jpeg.
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path},
                new String[]{"image/jpeg"}, (scannedPath, uri) -> {
                    if (uri == null) Log.w("GDroid", "Could not index screenshot in gallery: " + scannedPath);
                    else Log.i("GDroid", "Indexed screenshot in gallery: " + scannedPath + " (" + uri + ")");
                    // The listener is optional. It is still called when indexing fails, with a
                    // null uri.
                    if (listener != null) listener.onScanCompleted(scannedPath, uri);
                });
    }

    /** Hide one game root without deleting or rewriting its media or VPKs. */
    public static void hide(File root) throws IOException {
        Storage.mkdir(root);
        File marker = new File(root, ".nomedia");
        // If the marker already exists, it is left as is.
        if (marker.isFile()) return;
        // The isFile recheck accepts a marker created concurrently. A directory named .nomedia
        // makes this throw.
        if (!marker.createNewFile() && !marker.isFile()) {
            throw new IOException("Cannot hide game media in " + root);
        }
    }

    /** Hide an external tree when it is itself a known game root, or contains one directly. */
    public static File protectExistingContent(File external) {
        if (!external.isDirectory()) return external;
        try {
            // The canonical name is compared, so a link or alias resolving to srceng hides the
            // whole tree without examining its children.
            if (external.getCanonicalFile().getName().equals("srceng")) {
                hide(external);
                return external;
            }
        } catch (IOException | SecurityException ignored) { }
        File[] children = external.listFiles();
        if (children == null) return external;
        for (File child : children) {
            // Symlinked children are skipped, so no marker is written through a link.
            if (!child.isDirectory() || Files.isSymbolicLink(child.toPath())) continue;
            String name = child.getName();
            if (GameFolder.destination(name) != null || Arrays.asList(
                    "cstrike", "hl1", "hl1mp", "hl2mp", "dod").contains(name)) {
                // Failures are per child, so the remaining folders are still hidden.
                try { hide(child); } catch (IOException | SecurityException ignored) { }
            }
        }
        return external;
    }
}
