/*
 * Stateless static helpers shared by the download and Workshop code. relative and inside reject
 * absolute, drive-letter, empty, ".", ".." and control-character segments, so a checked name
 * always resolves beneath the given root. deleteTree removes trees without descending into
 * symlinked folders. matches compares a file's size and then its SHA-1 against expected values.
 * workshopId and hex parse and format ids and digests.
 */
package com.calvinor.flat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** File helpers shared by the Steam and Workshop code: safe relative paths, trees, moves and ids. */
final class SteamFiles {
    private SteamFiles() {}

    /** Resolves a relative path under root, refusing any path that would leave it. */
    static File inside(File root, String relative) throws IOException {
        return new File(root, relative(relative));
    }

    /** Checks a '/'-separated relative path and returns it with its case kept. */
    static String relative(String path) throws IOException {
        if (path == null || path.isEmpty()) throw new IOException("Empty file path");
        // Backslashes are turned into slashes first, so Windows-style names get the same checks;
        // for example "a\..\b" becomes "a/../b" and is rejected.
        String rel = path.replace('\\', '/');
        if (rel.startsWith("/") || rel.matches("^[A-Za-z]:.*")) throw new IOException("Absolute file path: " + path);
        // The -1 limit keeps trailing empty parts, so "a/" and "a//b" fail on their empty segment.
        for (String part : rel.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals(".."))
                throw new IOException("Unsafe file path: " + path);
            for (int i = 0; i < part.length(); i++)
                if (part.charAt(i) < 0x20 || part.charAt(i) == 0x7f) throw new IOException("Unsafe file path: " + path);
        }
        return rel;
    }

    /** Creates the directory and its parents; an existing directory is fine. */
    static void mkdir(File dir) throws IOException {
        if (dir.isDirectory()) return;
        // mkdirs can return false when the folder appeared meanwhile, so isDirectory is checked
        // again before failing.
        if (!dir.mkdirs() && !dir.isDirectory()) throw new IOException("Cannot create folder " + dir);
    }

    /** Deletes a file or folder tree without following links; a missing path is fine. */
    static void deleteTree(File f) throws IOException {
        // A symlink to a directory is removed as a link; its target's contents are never listed or
        // deleted.
        if (!Files.isSymbolicLink(f.toPath()) && f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) for (File child : children) deleteTree(child);
        }
        Files.deleteIfExists(f.toPath());
        // Checked without following links, so a dangling link that is still present counts as a
        // failure.
        if (Files.exists(f.toPath(), LinkOption.NOFOLLOW_LINKS)) throw new IOException("Cannot delete " + f);
    }

    /** Renames from to to atomically, replacing an existing file at to. */
    static void move(File from, File to) throws IOException {
        // ATOMIC_MOVE throws when the file system cannot rename atomically, for example between
        // different file systems.
        Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    /** Parses a Workshop id: an unsigned 64-bit decimal other than 0. */
    static long workshopId(String text) {
        String value = text == null ? "" : text.trim();
        // Up to 20 digits are allowed; parseUnsignedLong still throws, as an
        // IllegalArgumentException subclass, for values above 18446744073709551615.
        if (!value.matches("[0-9]{1,20}")) throw new IllegalArgumentException("Not a Workshop item ID or link: " + value);
        long id = Long.parseUnsignedLong(value);
        if (id == 0) throw new IllegalArgumentException("Not a Workshop item ID or link: " + value);
        return id;
    }

    /** True for a regular file of exactly size bytes whose SHA-1 is sha1. */
    static boolean matches(File f, long size, byte[] sha1) throws IOException {
        // A missing file or one with the wrong length returns false without being hashed.
        if (!f.isFile() || f.length() != size) return false;
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("SHA-1"); } catch (NoSuchAlgorithmException e) { throw new IOException(e); }
        try (InputStream in = new FileInputStream(f)) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) != -1; ) digest.update(buffer, 0, n);
        }
        return MessageDigest.isEqual(digest.digest(), sha1);
    }

    /** Lowercase hex of the bytes. */
    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        // Each byte is split into two nibbles and masked, so a negative byte such as 0xAF gives
        // "af" and not a sign-extended value.
        for (byte b : bytes) out.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        return out.toString();
    }
}
