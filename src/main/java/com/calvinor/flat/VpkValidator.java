/*
 * Checks Source engine VPK directory files for structural consistency: signature and version, a
 * tree that parses exactly to its end, and archive files long enough for every entry. validate
 * reads the header and tree, keeps the highest end offset for each archive index, then checks the
 * matching sibling archive files. validateContent first requires the expected folders, either the
 * fixed Portal 2 layout or a profile's depots, and validates core VPKs that exist. It then calls
 * validateTree, which validates every *_dir.vpk under the root. Every failure surfaces as an
 * IOException.
 */
package com.calvinor.flat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Structural validation of Source VPK directories. */
final class VpkValidator {

    public VpkValidator() {
    }

    public static void validate(File directory) throws IOException {
        try (RandomAccessFile input = new RandomAccessFile(directory, "r")) {
            // The header starts with three 4-byte integers, so anything under 12 bytes cannot be
            // read.
            if (input.length() < 12) {
                throw new IOException("Truncated VPK: " + directory.getName());
            }
            // RandomAccessFile.readInt reads big-endian, so reverseBytes turns the little-endian
            // fields into their values.
            int signature = Integer.reverseBytes(input.readInt());
            int version = Integer.reverseBytes(input.readInt());
            long treeSize = Integer.toUnsignedLong(Integer.reverseBytes(input.readInt()));
            // A version 1 header is 12 bytes and a version 2 header is 28 bytes; any other version
            // gives -1 and is rejected below.
            int headerSize = version == 1 ? 12 : version == 2 ? 28 : -1;
            if (signature != 0x55AA1234 || headerSize < 0
                    || treeSize > 64L * 1024 * 1024
                    || headerSize + treeSize > input.length()) {
                throw new IOException("Invalid VPK directory: " + directory.getName());
            }

            byte[] tree = new byte[(int) treeSize];
            input.seek(headerSize);
            input.readFully(tree);
            ByteBuffer buffer = ByteBuffer.wrap(tree).order(ByteOrder.LITTLE_ENDIAN);
            Map<Integer, Long> requiredBytes = new HashMap<>();
            try {
                // The tree has three nested levels of nul-terminated names, and each level ends
                // with an empty string. The innermost loop reads one entry record per name.
                while (!string(buffer).isEmpty()) {
                    while (!string(buffer).isEmpty()) {
                        while (!string(buffer).isEmpty()) {
                            // A 4-byte field that is skipped without checking.
                            buffer.getInt();
                            int preloadSize = Short.toUnsignedInt(buffer.getShort());
                            int archive = Short.toUnsignedInt(buffer.getShort());
                            long offset = Integer.toUnsignedLong(buffer.getInt());
                            long size = Integer.toUnsignedLong(buffer.getInt());
                            // Every record must end with 0xFFFF.
                            if (Short.toUnsignedInt(buffer.getShort()) != 0xFFFF) {
                                throw new IOException("Invalid VPK record");
                            }
                            ((Buffer) buffer).position(Math.addExact(buffer.position(), preloadSize));
                            if (size > 0) {
                                // Keeps the furthest end per archive. Entries at 100+50 and 0+400
                                // in archive 1 require 400 bytes. Zero-size entries add nothing.
                                requiredBytes.merge(archive, offset + size, Math::max);
                            }
                        }
                    }
                }
                // The tree must be used up exactly; trailing bytes are rejected.
                if (buffer.hasRemaining()) {
                    throw new IOException("Unexpected VPK directory data");
                }
            } catch (BufferUnderflowException | IllegalArgumentException | ArithmeticException ex) {
                throw new IOException("Corrupt VPK tree: " + directory.getName(), ex);
            }

            String name = directory.getName();
            // Archive names are built from the stem before "_dir.vpk", so no other file name is
            // accepted.
            if (!name.endsWith("_dir.vpk")) {
                throw new IOException("Expected a VPK directory file");
            }
            String stem = name.substring(0, name.length() - "_dir.vpk".length());
            for (Map.Entry<Integer, Long> entry : requiredBytes.entrySet()) {
                // Archive index 0x7FFF resolves to the directory file itself, and its offsets
                // count from the end of the header and tree. Other indexes map to siblings; for
                // example, pak01_dir.vpk with archive 3 maps to pak01_003.vpk.
                File archive = entry.getKey() == 0x7FFF ? directory
                        : new File(directory.getParentFile(),
                                String.format(Locale.ROOT, "%s_%03d.vpk", stem, entry.getKey()));
                long required = entry.getKey() == 0x7FFF
                        ? headerSize + treeSize + entry.getValue() : entry.getValue();
                if (!archive.isFile() || archive.length() < required) {
                    throw new IOException("Missing or incomplete archive: " + archive.getName());
                }
            }
        }
    }

    /**
     * Reads bytes up to a nul and maps each byte to one character with ISO-8859-1. Names over 4096
     * bytes are rejected. A missing nul throws BufferUnderflowException, which validate reports as
     * a corrupt tree.
     */
    private static String string(ByteBuffer buffer) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        while (true) {
            byte value = buffer.get();
            if (value == 0) {
                return output.toString(StandardCharsets.ISO_8859_1.name());
            }
            if (output.size() >= 4096) {
                throw new IOException("VPK path is too long");
            }
            output.write(value);
        }
    }

    public static void validateContent(File rootDirectory, GameContentProfile profile) throws IOException {
        // A null profile or the id "portal2" uses the fixed Portal 2 folder list instead of
        // profile depots.
        if (profile == null || "portal2".equals(profile.id)) {
            for (String folder : new String[]{"portal2", "portal2_dlc1", "portal2_dlc2",
                    "update", "portal2_platform"}) {
                File directory = new File(rootDirectory, folder);
                // A folder named "platform" stands in when portal2_platform is absent, and the
                // error message uses that name.
                if (folder.equals("portal2_platform") && !directory.exists()) {
                    directory = new File(rootDirectory, "platform");
                }
                if (!directory.isDirectory()) {
                    throw new IOException("Missing folder: "
                            + folder.replace("portal2_platform", "platform"));
                }
            }
            for (String folder : new String[]{"portal2", "portal2_dlc1", "portal2_dlc2"}) {
                File pak = new File(rootDirectory, folder + "/pak01_dir.vpk");
                // A missing pak01_dir.vpk is not an error here; only existing ones are checked.
                if (pak.isFile()) validate(pak);
            }
            validateTree(rootDirectory);
            return;
        }

        for (ContentComponent component : profile.depots) {
            if (!new File(rootDirectory, component.dirName).isDirectory()) {
                throw new IOException("Missing folder: " + component.dirName);
            }
            if (component.coreVpkRelPath != null) {
                File vpk = new File(rootDirectory, component.coreVpkRelPath);
                if (vpk.isFile()) validate(vpk);
            }
        }
        validateTree(rootDirectory);
    }

    public static void validateContent(File rootDirectory) throws IOException {
        // Uses GameContentProfile.DEFAULT as the profile.
        validateContent(rootDirectory, GameContentProfile.DEFAULT);
    }

    /**
     * Walks the content tree and runs {@link #validate} on every {@code *_dir.vpk} found.
     * Unreadable folders are skipped; the first validation error is thrown.
     */
    public static void validateTree(File root) throws IOException {
        // listFiles returns null for an unreadable folder or one that is not a directory, and such
        // folders are skipped.
        File[] entries = root.listFiles();
        if (entries == null) {
            return;
        }
        for (File entry : entries) {
            if (entry.isDirectory()) {
                validateTree(entry);
            } else if (entry.getName().endsWith("_dir.vpk")) {
                validate(entry);
            }
        }
    }
}
