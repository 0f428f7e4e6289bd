/*
 * Reads and writes one global flag as a short text file in the given folder. packed() is true only
 * when the file exists and its trimmed UTF-8 text is exactly "packed". setPacked writes "packed"
 * or "extract" through Storage.atomicText.
 */
package com.calvinor.flat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The global "keep downloaded addons packed" choice, kept as a small file in the app's files folder. */
final class WorkshopInstallSettings {
    private static final String FILE = "workshop-install.txt";

    private WorkshopInstallSettings() {}

    /** True when addons stay packed as content_N.gma; false (extract) by default or on a read error. */
    static boolean packed(File filesDir) {
        try {
            File file = new File(filesDir, FILE);
            // Trimming allows a trailing newline. Any other text, a missing file or a folder of
            // that name counts as extract.
            return file.isFile() && "packed".equals(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim());
        } catch (IOException e) {
            return false;
        }
    }

    static void setPacked(File filesDir, boolean packed) throws IOException {
        Storage.atomicText(new File(filesDir, FILE), packed ? "packed" : "extract");
    }
}
