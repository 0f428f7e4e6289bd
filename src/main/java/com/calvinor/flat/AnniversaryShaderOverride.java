/*
 * Reads one shader file's header out of the game's hl2_misc VPK package to tell whether the
 * installed shaders use a different dynamic-combo count. readProbeDynamicCombos checks the VPK
 * header, copies the directory tree into memory and walks it with Cursor to the probe entry. It
 * then assembles the first twelve header bytes from preload data and, when needed, the entry's
 * archive file. Every I/O failure or Cursor overrun becomes 0 in probeDynamicCombos, and
 * isRequired reports true only for a positive count other than EXPECTED_DYNAMIC_COMBOS.
 */
package com.calvinor.flat;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Detects the incompatible pre-anniversary Source shader set. */
public final class AnniversaryShaderOverride {

    /** Overlay subdirectory name. */
    public static final String OVERLAY_SUBDIR = "anniversary";

    /** Dynamic combo count expected from the current probe shader. */
    public static final int EXPECTED_DYNAMIC_COMBOS = 96;

    private static final String PROBE_VPK_BASE = "hl2_misc";
    private static final String PROBE_ENTRY =
            "shaders/fxc/lightmappedgeneric_ps20b.vcs";
    private static final long VPK_SIGNATURE = 0x55aa1234L;
    private static final long MAX_VPK_TREE_BYTES = 64L * 1024L * 1024L;
    private static final int VPK_EMBEDDED_ARCHIVE = 0x7fff;
    private static final int VCS_HEADER_PROBE_BYTES = 12;
    private static final int VCS_DYNAMIC_COMBOS_OFFSET = 8;

    private AnniversaryShaderOverride() {}

    /** True when the installed probe has a different dynamic-combo count. */
    public static boolean isRequired(File gameRoot) {
        int combos = probeDynamicCombos(gameRoot);
        // 0 means no evidence and never requires the overlay; 96 matches; a probe reading 48 would
        // return true.
        return combos > 0 && combos != EXPECTED_DYNAMIC_COMBOS;
    }

    /** Returns the probe's dynamic-combo count, or 0 when no proof exists. */
    public static int probeDynamicCombos(File gameRoot) {
        if (gameRoot == null) return 0;
        try {
            // Cursor throws IllegalStateException on a malformed tree, so RuntimeException is
            // caught alongside IOException.
            return readProbeDynamicCombos(gameRoot);
        } catch (IOException | RuntimeException unreadable) {
            return 0;
        }
    }

    private static int readProbeDynamicCombos(File gameRoot)
            throws IOException {
        File vpk = new File(gameRoot, PROBE_VPK_BASE + "_dir.vpk");
        if (!vpk.isFile()) return 0;
        final int treeOffset, headerSize;
        final long treeSize, dataStart;
        final byte[] tree;
        try (RandomAccessFile file = new RandomAccessFile(vpk, "r")) {
            // The three four-byte header fields read next must fit.
            if (file.length() < 12) return 0;
            long signature = readUnsignedIntLE(file);
            long version = readUnsignedIntLE(file);
            treeSize = readUnsignedIntLE(file);
            if (signature != VPK_SIGNATURE
                    || version != 1 && version != 2) return 0;
            // Version 2 headers are 28 bytes; with treeSize 1000 the tree spans bytes 28 to 1027
            // and embedded data starts at 1028.
            headerSize = version == 1 ? 12 : 28;
            // The 64 MiB cap bounds the allocation and keeps the int cast of treeSize exact.
            if (treeSize <= 0 || treeSize > MAX_VPK_TREE_BYTES) return 0;
            treeOffset = headerSize;
            dataStart = treeOffset + treeSize;
            if (dataStart > file.length()) return 0;
            file.seek(treeOffset);
            tree = new byte[(int) treeSize];
            file.readFully(tree);
        }

        Cursor c = new Cursor(tree);
        String extension;
        // Tree layout: per extension, per directory, a list of file names, each list ended by an
        // empty string.
        while (!"".equals(extension = c.readString())) {
            String directory;
            while (!"".equals(directory = c.readString())) {
                String name;
                while (!"".equals(name = c.readString())) {
                    c.readUnsignedIntLE(); // crc
                    int preload = c.readUnsignedShortLE();
                    int archive = c.readUnsignedShortLE();
                    long entryOffset = c.readUnsignedIntLE();
                    long entryLength = c.readUnsignedIntLE();
                    // Each entry record must end with the 0xffff terminator, or the tree is
                    // treated as unreadable.
                    if (c.readUnsignedShortLE() != 0xffff) return 0;
                    int p = c.position();
                    // Preload bytes follow the record inline; skipping them before the name test
                    // keeps the cursor on the next record when the entry does not match.
                    c.skip(preload);
                    // A single-space directory stands for the root, so no slash is added.
                    String path = (" ".equals(directory) ? "" : directory + "/")
                            + name + "." + extension;
                    if (!PROBE_ENTRY.equals(
                            path.toLowerCase(Locale.US))) continue;

                    byte[] header = new byte[VCS_HEADER_PROBE_BYTES];
                    // Preload data may supply part or all of the twelve header bytes; any
                    // remainder is read from the entry's archive data.
                    int inline = Math.min(preload, header.length);
                    if (inline > 0) {
                        System.arraycopy(tree, p, header, 0, inline);
                    }
                    if (inline < header.length) {
                        int remain = header.length - inline;
                        if (entryLength < remain) return 0;
                        // Archive index 0x7fff means the data lies in this directory file after
                        // the tree, at dataStart plus the offset; otherwise index 3 names
                        // 'hl2_misc_003.vpk' and the offset is used directly in it.
                        File archiveFile = archive == VPK_EMBEDDED_ARCHIVE
                                ? vpk
                                : new File(gameRoot, String.format(
                                Locale.US, "%s_%03d.vpk", PROBE_VPK_BASE,
                                archive));
                        long entryPosition = archive == VPK_EMBEDDED_ARCHIVE
                                ? dataStart + entryOffset
                                : entryOffset;
                        if (!archiveFile.isFile()) return 0;
                        try (RandomAccessFile file =
                                     new RandomAccessFile(archiveFile, "r")) {
                            if (entryPosition + remain > file.length()) return 0;
                            file.seek(entryPosition);
                            file.readFully(header, inline, remain);
                        }
                    }
                    // Bytes 8 to 11 of the header, little-endian, are the count that isRequired
                    // compares.
                    return (int) readUnsignedIntLE(
                            header, VCS_DYNAMIC_COMBOS_OFFSET);
                }
            }
        }
        // No probe entry in the tree means no proof.
        return 0;
    }

    private static long readUnsignedIntLE(RandomAccessFile input)
            throws IOException {
        byte[] bytes = new byte[4];
        input.readFully(bytes);
        return readUnsignedIntLE(bytes, 0);
    }

    private static long readUnsignedIntLE(byte[] bytes, int offset) {
        // Little-endian: bytes 60 00 00 00 give 96.
        return (bytes[offset] & 0xffL)
                | ((bytes[offset + 1] & 0xffL) << 8)
                | ((bytes[offset + 2] & 0xffL) << 16)
                | ((bytes[offset + 3] & 0xffL) << 24);
    }

    /**
     * Source's VPK directory tree is three nested NUL-terminated string lists.
     */
    public static final class Cursor {
        private final byte[] buffer;
        private int at;

        public Cursor(byte[] buffer) { this.buffer = buffer; }

        public int position() { return at; }

        public void skip(int bytes) {
            // Rejects negative counts and any jump past the end, which probeDynamicCombos turns
            // into 0.
            if (bytes < 0 || at + bytes > buffer.length) {
                throw new IllegalStateException("VPK tree overrun");
            }
            at += bytes;
        }

        public String readString() {
            int end = at;
            while (end < buffer.length && buffer[end] != 0) end++;
            // A string with no NUL before the buffer end throws rather than reading past it.
            if (end >= buffer.length) {
                throw new IllegalStateException("unterminated VPK string");
            }
            // ISO-8859-1 maps each byte to one char, so any byte sequence decodes.
            String value = new String(
                    buffer, at, end - at, StandardCharsets.ISO_8859_1);
            at = end + 1;
            return value;
        }

        public int readUnsignedShortLE() {
            require(2);
            int value = (buffer[at] & 0xff)
                    | ((buffer[at + 1] & 0xff) << 8);
            at += 2;
            return value;
        }

        public long readUnsignedIntLE() {
            require(4);
            long value = AnniversaryShaderOverride.readUnsignedIntLE(
                    buffer, at);
            at += 4;
            return value;
        }

        private void require(int bytes) {
            if (at + bytes > buffer.length) {
                throw new IllegalStateException("VPK tree overrun");
            }
        }
    }

}
