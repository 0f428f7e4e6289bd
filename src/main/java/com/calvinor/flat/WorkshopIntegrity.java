/*
 * Builds and checks a binary receipt that records every content file in an addon folder with its
 * byte size and CRC-32. files walks the folder into a sorted list of '/'-separated relative paths,
 * leaving out workshop.json and the receipt itself. Both write and the readers use that list, so
 * the order in the receipt matches the order of a fresh walk. write either hashes each file or
 * takes checksums from a supplied list, then moves a temporary file into place atomically. verify
 * rehashes every file, verifyQuick compares only paths and sizes, and verifyInstalled falls back
 * to a total size from metadata before writing a receipt.
 */
package com.calvinor.flat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

final class WorkshopIntegrity {
    static final String RECEIPT = ".calvinor-files";
    /**
     * First int of every receipt; readers return false when it differs.
     */
    private static final int MAGIC = 1196902705;
    /**
     * write fails once the walk passes this count, and readers reject a stored count above it.
     */
    private static final int MAX_FILES = 200000;
    /**
     * done and total are byte counts summed across all files, not per file.
     */
    public interface Progress { void update(String file, long done, long total) throws Exception; }
    /**
     * crc holds an unsigned CRC-32 in the low 32 bits; write rejects values outside 0..0xffffffff.
     */
    public static final class Entry {
        final String path; final long size; final long crc;
        public Entry(String p, long s, long c) { path = p; size = s; crc = c; }
    }

    public WorkshopIntegrity() {}

    /**
     * isInterrupted does not clear the flag, so the interrupt stays visible to later checks as
     * well.
     */
    private static void check() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
    }

    /**
     * Symbolic links are not followed, so they reach visitFile as non-regular files and fail. A
     * directory at the depth limit of 32 also reaches visitFile and fails the same way.
     */
    private static List<String> files(File root) throws IOException, InterruptedException {
        List<String> paths = new ArrayList<String>();
        if (!Files.isDirectory(root.toPath(), LinkOption.NOFOLLOW_LINKS)) throw new IOException("Addon folder is missing");
        Files.walkFileTree(root.toPath(), EnumSet.noneOf(FileVisitOption.class), 32, new SimpleFileVisitor<Path>() {
            @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                // The visitor may only throw IOException, so an interrupt becomes
                // InterruptedIOException here; callers turn it back into InterruptedException
                // through check().
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                if (!attributes.isRegularFile()) throw new IOException("Addon contains a symbolic link or invalid file");
                String relative = root.toPath().relativize(file).toString().replace(File.separatorChar, '/');
                if (!relative.equals("workshop.json") && !relative.equals(WorkshopIntegrity.RECEIPT)) paths.add(relative);
                // The count is tested after adding, so the walk fails on file MAX_FILES + 1.
                if (paths.size() > MAX_FILES) throw new IOException("Addon contains too many files");
                return FileVisitResult.CONTINUE;
            }
        });
        check(); Collections.sort(paths); return paths;
    }

    public static void write(File root, Progress progress) throws Exception { write(root, null, progress); }
    /**
     * With known, the checksums must cover exactly the listed paths: the counts are equal, there
     * are no duplicate paths, and every path must be found, so the two sets match.
     */
    public static void write(File root, List<Entry> known, Progress progress) throws Exception {
        List<String> paths = files(root);
        if (paths.isEmpty()) throw new IOException("Addon has no content files");
        long total = 0, done = 0;
        Map<String, Entry> metadata = null;
        if (known != null) {
            if (known.size() != paths.size()) throw new IOException("Addon changed after extraction");
            metadata = new HashMap<String, Entry>();
            for (Entry entry : known) {
                // put returns the earlier entry for a repeated path, which marks the list as
                // invalid.
                if (entry == null || entry.size < 0 || entry.crc < 0 || entry.crc > 0xffffffffL || metadata.put(entry.path, entry) != null) {
                    throw new IOException("Invalid extracted addon checksums");
                }
            }
        }
        // The total is summed up front so progress has a denominator; an overflow throws
        // ArithmeticException.
        for (String path : paths) total = Math.addExact(total, SteamFiles.inside(root, path).length());
        // The temporary file sits beside the addon folder, not inside it, so it is never listed.
        // It also stays on the same file store, which ATOMIC_MOVE requires.
        Path temporary = Files.createTempFile(root.toPath().toAbsolutePath().getParent(), ".calvinor-files-", ".tmp");
        try {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temporary.toFile())))) {
                // The layout is the magic number and file count, then for each file its path as
                // UTF, its size as a long and its CRC as an int.
                out.writeInt(MAGIC); out.writeInt(paths.size());
                for (String path : paths) {
                    File file = SteamFiles.inside(root, path); long size = file.length(); long crc;
                    if (metadata != null) {
                        check(); Entry value = metadata.get(path);
                        if (value == null || value.size != size) throw new IOException("Addon changed after extraction");
                        // No file is read in this branch, so progress advances by a whole file
                        // size at a time.
                        crc = value.crc; if (progress != null) progress.update(path, Math.addExact(done, size), total);
                    } else crc = crc(file, path, done, total, progress);
                    // Re-stat after hashing so a concurrent length change cannot
                    // produce a manifest that appears valid without rehashing.
                    if (file.length() != size) throw new IOException("Addon changed while installing");
                    // The cast keeps the low 32 bits; verify restores the unsigned value with &
                    // 0xffffffffL.
                    out.writeUTF(path); out.writeLong(size); out.writeInt((int) crc);
                    done = Math.addExact(done, size);
                }
            }
            // Checking before the move leaves any older receipt in place if the thread was
            // interrupted. After a successful move, deleteIfExists finds nothing to delete.
            check(); Files.move(temporary, new File(root, RECEIPT).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally { Files.deleteIfExists(temporary); }
    }

    /** Without a receipt, accepts a matching total size and writes a new receipt. */
    public static boolean verifyInstalled(GmodAddons.Addon addon, Progress progress) throws Exception {
        // With NOFOLLOW_LINKS, a receipt that is a symbolic link still counts as present; verify
        // then rejects it.
        if (Files.exists(new File(addon.folder, RECEIPT).toPath(), LinkOption.NOFOLLOW_LINKS)) {
            return verify(addon.folder, progress);
        }
        try {
            List<String> paths = files(addon.folder);
            // A missing or zero size gives 0, which turns off the fallback. For example, a meta
            // size of 1048576 with files summing to 1048576 writes a receipt and returns true,
            // while a sum of 1048575 returns false.
            long expected = addon.meta.optLong("size", 0);
            if (paths.isEmpty() || expected <= 0) return false;
            long total = 0;
            for (String path : paths) total = Math.addExact(total, SteamFiles.inside(addon.folder, path).length());
            if (total != expected) return false;
            write(addon.folder, progress); return true;
        } catch (IOException | ArithmeticException ignored) {
            // I/O and overflow failures give false, but an interrupt caught as
            // InterruptedIOException is rethrown by check().
            check(); return false;
        }
    }

    /**
     * Without a receipt, this applies the same size-total test as verifyInstalled but writes
     * nothing. With a receipt, it compares paths and sizes but no checksums.
     */
    public static boolean verifyQuick(GmodAddons.Addon addon) throws Exception {
        File root = addon.folder;
        try {
            File receipt = new File(root, RECEIPT);
            if (!Files.exists(receipt.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                List<String> paths = files(root);
                long expected = addon.meta.optLong("size", 0);
                if (paths.isEmpty() || expected <= 0) return false;
                long total = 0;
                for (String path : paths) total = Math.addExact(total, SteamFiles.inside(root, path).length());
                return total == expected;
            }
            // A receipt that exists but is a symbolic link or a directory fails here.
            if (!Files.isRegularFile(receipt.toPath(), LinkOption.NOFOLLOW_LINKS)) return false;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(receipt)))) {
                if (in.readInt() != MAGIC) return false;
                int n = in.readInt(); if (n <= 0 || n > MAX_FILES) return false;
                // Stored entries are in the same sorted order as a fresh walk, so paths are
                // compared pairwise.
                List<String> current = files(root); if (current.size() != n) return false;
                for (String path : current) {
                    check(); if (!path.equals(in.readUTF())) return false;
                    long size = in.readLong(); in.readInt();
                    // Only paths and byte sizes are compared; the stored CRC is skipped.
                    if (size < 0 || SteamFiles.inside(root, path).length() != size) return false;
                }
                // Trailing bytes fail the check; a receipt that ends too early throws
                // EOFException, which returns false.
                return in.read() == -1;
            }
        } catch (InterruptedIOException e) {
            check(); return false;
        } catch (IOException | ArithmeticException ignored) { return false; }
    }

    public static boolean verify(File root, Progress progress) throws Exception {
        File receipt = new File(root, RECEIPT);
        if (!Files.isRegularFile(receipt.toPath(), LinkOption.NOFOLLOW_LINKS)) return false;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(receipt)))) {
            if (in.readInt() != MAGIC) return false;
            int n = in.readInt(); if (n <= 0 || n > MAX_FILES) return false;
            List<String> current = files(root); if (current.size() != n) return false;
            long total = 0, done = 0;
            for (String path : current) total = Math.addExact(total, SteamFiles.inside(root, path).length());
            for (String path : current) {
                check(); if (!path.equals(in.readUTF())) return false;
                // The mask makes the stored int comparable with CRC32.getValue, which is never
                // negative.
                long size = in.readLong(), crc = in.readInt() & 0xffffffffL;
                File file = SteamFiles.inside(root, path);
                // Sizes are compared before hashing, so a size mismatch skips reading the file.
                if (size < 0 || file.length() != size) return false;
                if (crc(file, path, done, total, progress) != crc) return false;
                done = Math.addExact(done, size);
            }
            return in.read() == -1;
        } catch (InterruptedIOException e) {
            check(); return false;
        } catch (IOException | ArithmeticException ignored) { return false; }
    }

    /**
     * done starts at the bytes already counted for earlier files, so progress stays cumulative.
     * The final update also reports empty files, whose loop never runs.
     */
    private static long crc(File file, String name, long done, long total, Progress progress) throws Exception {
        CRC32 crc = new CRC32(); byte[] buffer = new byte[65536];
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            int n; while ((n = in.read(buffer)) != -1) {
                check(); crc.update(buffer, 0, n); done += n;
                if (progress != null) progress.update(name, done, total);
            }
        }
        if (progress != null) progress.update(name, done, total); return crc.getValue();
    }
}
