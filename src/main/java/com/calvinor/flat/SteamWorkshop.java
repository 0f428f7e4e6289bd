/*
 * Unpacks a Workshop item, either one file or a folder, into an output folder and keeps only files
 * that sit under known game content roots. Each file is sorted by its first four bytes. VPK
 * directories are walked entry by entry. ZIPs are expanded into a temp folder by a nested instance
 * and then scanned again. Under the GARRYSMOD profile, GMA addons, saves, dupes and LZMA payloads
 * are handled as well. Every copy goes through write, which charges each byte read against one
 * running total and limit, rejects case-only path clashes and checks free disk space. Counters and
 * sets persist across calls, so one instance serves a single unpack.
 */
package com.calvinor.flat;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongConsumer;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class SteamWorkshop {
    /**
     * MAX_EXPANDED caps the total bytes read at 100 GiB. RESERVE is the 512 MiB of free space that
     * must remain on the output disk while writing.
     */
    private static final long MAX_EXPANDED = 100L << 30, RESERVE = 512L << 20;
    private long limit = MAX_EXPANDED;
    private boolean addonsOnly, keepPacked;
    private final LongConsumer progress;
    /**
     * Lowercased destination paths already claimed, so two entries that differ only in case are
     * rejected as a conflict.
     */
    private final Set<String> written = new HashSet<>();
    private final List<WorkshopIntegrity.Entry> checksums = new ArrayList<>();
    private final GameContentProfile profile;
    /**
     * entries counts every file written or verified across the whole unpack and is capped at
     * 200,000. packedArchives numbers the kept content_N.gma files. archiveDepth tracks how deeply
     * ZIPs are nested.
     */
    private int entries, packedArchives, archiveDepth;
    /**
     * Running count of bytes read so far, charged by account and compared with limit.
     */
    private long expanded;
    private GmaArchive.Info gmaInfo;

    public SteamWorkshop(GameContentProfile profile) { this(profile, null); }
    public SteamWorkshop(GameContentProfile profile, LongConsumer progress) { this.profile = profile; this.progress = progress; }
    public SteamWorkshop() { this(null); }
    /**
     * Clamps the budget to the range 0 to MAX_EXPANDED, so -5 becomes 0 and 200 GiB becomes 100
     * GiB.
     */
    public SteamWorkshop limit(long bytes) { limit = Math.max(0, Math.min(bytes, MAX_EXPANDED)); return this; }
    public SteamWorkshop addonsOnly() { addonsOnly = true; return this; }
    public SteamWorkshop keepPacked(boolean value) { keepPacked = value; return this; }
    public boolean packed() { return packedArchives > 0; }

    /**
     * Children are sorted so that extraction order, and therefore which of two clashing paths
     * wins, does not depend on the order the filesystem lists them. A single input file is
     * measured relative to its own parent folder.
     */
    public void unpack(File input, File output) throws Exception {
        SteamFiles.mkdir(output);
        if (input.isDirectory()) {
            File[] children = input.listFiles();
            if (children == null) throw new IOException("Cannot read Workshop content");
            Arrays.sort(children); for (File child : children) unpackEntry(input, child, output);
        } else unpackEntry(input.getParentFile(), input, output);
        // Files inside a GMA kept packed also count toward entries, so an item holding only such
        // an archive does not hit this error.
        if (entries == 0) throw new IOException("This Workshop item contains no supported game content");
    }

    /**
     * Recursive walk in which rel is always measured from the same root, so nested folders keep
     * their full relative path for contentPath.
     */
    private void unpackEntry(File root, File f, File out) throws Exception {
        String rel = root.toPath().relativize(f.toPath()).toString().replace('\\', '/');
        SteamFiles.inside(root, rel);
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children == null) throw new IOException("Cannot read Workshop folder");
            Arrays.sort(children); for (File c : children) unpackEntry(root, c, out);
            return;
        }
        if (rel.endsWith(".part")) return;
        // Split VPK data parts such as pak01_003.vpk are skipped here because vpk() reads them
        // through their _dir.vpk file.
        if (rel.matches("(?i).*_[0-9]{3}\\.vpk")) return;
        int magic = magic(f);
        // In addons-only mode, anything that is not a GMA or an LZMA payload is ignored silently.
        if (addonsOnly) {
            addon(f, rel, out, magic);
            return;
        }
        if (magic == 0x55AA1234) { vpk(f, out); return; } // VPK directory signature
        if (magic == 0x04034B50) { zip(f, out); return; } // ZIP local file header
        // Computed up front so that the guess of a raw LZMA stream from a 0x5D first byte is only
        // made for files whose path does not already map to content.
        String packaged = contentPath(rel, profile);
        if (profile == GameContentProfile.GARRYSMOD) {
            if (gmodContent(f, rel, out, magic)) return;
            // "LZMA" header, or a raw LZMA stream starting with its properties byte
            if (magic == GmaArchive.SOURCE_LZMA_MAGIC || (packaged == null && (magic & 0xFF) == 0x5D)
                    || rel.toLowerCase(Locale.ROOT).endsWith(".gma")) {
                compressedGmodContent(f, out, magic == GmaArchive.SOURCE_LZMA_MAGIC); return;
            }
        }
        // A map found outside maps/ is moved there under a sanitized name, so "My Map!" becomes
        // "maps/My_Map_.bsp".
        if (magic == 0x50534256 && !rel.startsWith("maps/")) { // "VBSP" map
            String base = f.getName().replaceAll("[^a-zA-Z0-9_.-]", "_");
            rel = "maps/" + (base.endsWith(".bsp") ? base : base + ".bsp");
        }
        // Files outside every content root are dropped without an error.
        String dest = contentPath(rel, profile); if (dest == null) return;
        try (InputStream in = new FileInputStream(f)) { write(out, dest, in, f.length(), null); }
    }

    public static String contentPath(String relative) throws IOException { return contentPath(relative, null); }

    /**
     * Finds the first folder segment, compared case-insensitively, that names a content root and
     * keeps the path from there. For example "addon/Models/x.mdl" gives "Models/x.mdl", or
     * "models/x.mdl" under GARRYSMOD. A bare "de_x.bsp" gives "maps/de_x.bsp". Anything else
     * returns null.
     */
    public static String contentPath(String relative, GameContentProfile profile) throws IOException {
        String rel = SteamFiles.relative(relative);
        String[] parts = rel.split("/");
        Set<String> roots = new HashSet<>(Arrays.asList(
                "maps", "models", "materials", "sound", "scripts", "resource", "particles",
                "scenes", "media", "expressions", "shaders", "gfx", "fonts"));
        if (profile == GameContentProfile.GARRYSMOD) {
            roots.addAll(Arrays.asList("lua", "gamemodes", "data_static", "saves", "dupes"));
        }
        int start = -1;
        // The final segment is excluded, so a file that is merely named like a root does not count
        // as one.
        for (int i = 0; i < parts.length - 1; i++)
            if (roots.contains(parts[i].toLowerCase(Locale.ROOT))) { start = i; break; }
        if (start < 0) {
            if (parts.length == 1 && rel.toLowerCase(Locale.ROOT).endsWith(".bsp")) return "maps/" + rel;
            return null;
        }
        String dest = String.join("/", Arrays.copyOfRange(parts, start, parts.length));
        String normalized = dest.toLowerCase(Locale.ROOT);
        // Throws rather than returning null, so a single native binary fails the whole item.
        if (GmaArchive.nativeBinary(normalized))
            throw new IOException("Workshop item requires native code, which this headset cannot load");
        // Archives nested inside GARRYSMOD content are not copied out as plain files.
        if (profile == GameContentProfile.GARRYSMOD && GmaArchive.isArchiveName(normalized)) return null;
        return profile == GameContentProfile.GARRYSMOD ? normalized : dest;
    }

    public GmaArchive.Info gmaInfo() { return gmaInfo; }
    public List<WorkshopIntegrity.Entry> checksums() { return new ArrayList<>(checksums); }

    /**
     * A GMA is extracted directly. An LZMA payload is decompressed into a temp folder beside the
     * source and used only if the result is a GMA. Anything else is ignored, and the temp folder
     * is removed in every case.
     */
    private void addon(File f, String rel, File out, int magic) throws Exception {
        if (magic == GmaArchive.MAGIC) { gma(f, out); return; } // "GMAD"
        if (magic == GmaArchive.SOURCE_LZMA_MAGIC || (magic & 0xFF) == 0x5D) {
            File temp = SteamFiles.inside(f.getParentFile(), ".steam-gma-" + UUID.randomUUID());
            SteamFiles.mkdir(temp);
            try {
                File payload = new File(temp, "content.bin");
                GmaArchive.decompress(f, magic == GmaArchive.SOURCE_LZMA_MAGIC, payload, progress, limit - expanded);
                if (magic(payload) == GmaArchive.MAGIC) gma(payload, out);
            } finally { SteamFiles.deleteTree(temp); }
        }
    }

    private void gma(File f, File out) throws Exception {
        // Only archives that fit in an int size are kept whole. Larger ones fall through to full
        // extraction.
        if (keepPacked && f.length() <= Integer.MAX_VALUE) { packedGma(f, out); return; }
        GmaArchive.Info info = GmaArchive.extract(f, GmaArchive::gmodPolicy, new GmaArchive.Writer() {
            @Override
            public void write(String relative, InputStream in, long bytes, Long crc) throws Exception {
                SteamWorkshop.this.write(out, relative, in, bytes, crc);
            }

            @Override
            public void skip(InputStream in, long bytes) throws Exception { SteamWorkshop.this.drain(in); }
        }, progress);
        // Only the first GMA's info is kept, even when an item holds several.
        if (gmaInfo == null) gmaInfo = info;
    }

    /**
     * Reads every entry to check its length and CRC without writing anything, then moves the
     * archive itself into out. The scan charges each byte through account, and expanded is then
     * reset to start plus the file size, so the archive costs its file size once. For example,
     * starting at 1 GiB with a 300 MiB archive ends at exactly 1.3 GiB.
     */
    private void packedGma(File f, File out) throws Exception {
        long start = expanded; long fileBytes = f.length();
        if (fileBytes > limit - start) throw new IOException("Workshop archive is too large");
        GmaArchive.Info info = GmaArchive.extract(f, GmaArchive::gmodPolicy, new GmaArchive.Writer() {
            private final byte[] buffer = new byte[64 << 10]; private final CRC32 crc = new CRC32();
            @Override public void write(String relative, InputStream in, long bytes, Long expectedCrc) throws Exception {
                // Uses the same count and duplicate rules as write, so a packed entry clashes with
                // any extracted file of the same path.
                if (++entries > 200_000 || !written.add(relative.toLowerCase(Locale.ROOT)))
                    throw new IOException("Workshop archive has too many or conflicting files");
                crc.reset(); long copied = 0; int r;
                while ((r = in.read(buffer)) != -1) { account(r); copied += r; crc.update(buffer, 0, r); }
                if (copied != bytes || (expectedCrc != null && crc.getValue() != expectedCrc))
                    throw new IOException("Workshop archive integrity check failed");
            }

            @Override public void skip(InputStream in, long bytes) throws Exception {
                int r; while ((r = in.read(buffer)) != -1) account(r);
            }
        }, progress);
        // An archive with nothing kept is not moved, and expanded keeps whatever the scan charged.
        if (info.keptFiles() == 0) return;
        String packed = "content_" + (++packedArchives) + ".gma";
        File destination = SteamFiles.inside(out, packed);
        // The source file is moved, not copied, so it no longer exists at its old path.
        java.nio.file.Files.move(f.toPath(), destination.toPath());
        checksums.add(new WorkshopIntegrity.Entry(packed, fileBytes, info.fileCrc));
        expanded = start + fileBytes; if (gmaInfo == null) gmaInfo = info;
    }

    /**
     * Returns false for anything other than a GMA, save or dupe, so the caller can try other
     * formats. Names are lowercased, sanitized and given the right extension, so a dupe called "My
     * Build.txt" becomes "dupes/my_build.dupe".
     */
    private boolean gmodContent(File f, String relative, File out, int magic) throws Exception {
        if (magic == GmaArchive.MAGIC) { gma(f, out); return true; } // "GMAD"
        boolean save = magic == 0x33534D47, dupe = magic == 0x33505544; // "GMS3", "DUP3"
        if (!save && !dupe) return false;
        String extension = save ? ".gms" : ".dupe";
        String base = new File(relative).getName().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
        if (!base.endsWith(extension)) base = base.replaceAll("\\.[^.]*$", "") + extension;
        try (InputStream in = new FileInputStream(f)) {
            write(out, (save ? "saves/" : "dupes/") + base, in, f.length(), null);
        }
        return true;
    }

    private void compressedGmodContent(File f, File out, boolean lzmaHeader) throws Exception {
        File temp = SteamFiles.inside(f.getParentFile(), ".steam-gma-" + UUID.randomUUID());
        SteamFiles.mkdir(temp);
        try {
            File payload = new File(temp, "content.bin");
            long decompressed = GmaArchive.decompress(f, lzmaHeader, payload, progress, limit - expanded);
            // When keepPacked is set, the size is not charged here because packedGma charges the
            // file size itself.
            if (!keepPacked) expanded += decompressed;
            if (expanded > limit) throw new IOException("Workshop archive is too large");
            // The payload is named after the compressed source file, since it has no name of its
            // own.
            if (!gmodContent(payload, f.getName(), out, magic(payload)))
                throw new IOException("Workshop payload is not a GMA addon, save or dupe");
        } finally { SteamFiles.deleteTree(temp); }
    }

    private void zip(File archive, File out) throws Exception {
        // Allows at most three levels of nested ZIPs. The finally block undoes the increment even
        // when unpacking fails.
        if (++archiveDepth > 3) throw new IOException("Workshop archives are nested too deeply");
        File temp = new File(archive.getParentFile(), ".steam-zip-" + UUID.randomUUID());
        SteamFiles.mkdir(temp);
        try {
            // A separate instance with no profile, so ZIP entries are checked for duplicates only
            // against each other. Its limit is what is left of this one, and its total is added
            // and checked against this limit afterwards.
            SteamWorkshop nested = new SteamWorkshop(null, progress).limit(limit - expanded);
            try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(archive)))) {
                ZipEntry entry;
                while ((entry = in.getNextEntry()) != null) {
                    String name = entry.getName();
                    // Directory entries are only run through SteamFiles.relative and create
                    // nothing.
                    if (entry.isDirectory()) { SteamFiles.relative(name.replaceAll("/+$", "")); continue; }
                    // getSize() can be -1 when the size is unknown. write then skips its size
                    // checks and relies on the running limit alone.
                    nested.write(temp, SteamFiles.relative(name), in, entry.getSize(), null); in.closeEntry();
                }
            }
            // The nested instance's bytes are charged here in one step, after every entry has been
            // read.
            if ((expanded += nested.expanded) > limit) throw new IOException("Workshop archive is too large");
            File[] children = temp.listFiles(); if (children == null) throw new IOException("Cannot read unpacked Workshop archive");
            // The temp folder is scanned as though it were part of the item, so VPKs, GMAs and
            // further ZIPs inside the archive are handled recursively.
            Arrays.sort(children); for (File child : children) unpackEntry(temp, child, out);
        } finally { --archiveDepth; SteamFiles.deleteTree(temp); }
    }

    private void drain(InputStream in) throws Exception {
        byte[] buffer = new byte[64 << 10]; int r;
        while ((r = in.read(buffer)) != -1) account(r);
    }

    /**
     * The order matters. First comes the count and duplicate check, then the declared size against
     * the remaining budget, then free space for the size plus RESERVE. During the copy each chunk
     * is charged, checked for overrun and checked for space. Length and CRC are compared last. A
     * negative size skips every size-based check.
     */
    private void write(File root, String rel, InputStream in, long bytes, Long expectedCrc) throws Exception {
        if (++entries > 200_000 || !written.add(rel.toLowerCase(Locale.ROOT)))
            throw new IOException("Workshop archive has too many or conflicting files");
        File out = SteamFiles.inside(root, rel); SteamFiles.mkdir(out.getParentFile());
        if (bytes > limit - expanded) throw new IOException("Workshop archive is too large");
        if (bytes > 0 && out.getParentFile().getUsableSpace() < bytes + RESERVE)
            throw new IOException("Not enough free space to unpack the Workshop item");
        long copied = 0; CRC32 crc = new CRC32();
        try (FileOutputStream file = new FileOutputStream(out)) {
            byte[] buffer = new byte[64 << 10]; int r;
            while ((r = in.read(buffer)) != -1) {
                account(r); copied += r;
                if (bytes >= 0 && copied > bytes) throw new IOException("Workshop archive size mismatch");
                if (out.getParentFile().getUsableSpace() < RESERVE)
                    throw new IOException("Not enough space for Workshop content");
                file.write(buffer, 0, r); crc.update(buffer, 0, r);
            }
            // Flushes to disk before the integrity checks and the checksum record.
            file.getFD().sync();
        }
        if ((bytes >= 0 && copied != bytes) || (expectedCrc != null && crc.getValue() != expectedCrc))
            throw new IOException("Workshop archive integrity check failed");
        // Checksums are only recorded under the GARRYSMOD profile, with the actual copied length
        // and CRC.
        if (profile == GameContentProfile.GARRYSMOD)
            checksums.add(new WorkshopIntegrity.Entry(rel, copied, crc.getValue()));
    }

    /**
     * Every byte read, whether written or skipped, passes through here, so interruption, the limit
     * and progress all follow the true volume read.
     */
    private void account(int bytes) throws Exception {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        if ((expanded += bytes) > limit) throw new IOException("Workshop archive is too large");
        if (progress != null) progress.accept(bytes);
    }

    // First four bytes as a little-endian int, or 0 for shorter files.
    public static int magic(File file) throws IOException {
        try (RandomAccessFile source = new RandomAccessFile(file, "r")) {
            // readInt is big-endian, so it is reversed. Bytes 50 4B 03 04 give 0x04034B50.
            return file.length() < 4 ? 0 : Integer.reverseBytes(source.readInt());
        }
    }

    /**
     * The directory tree nests three levels, extension, then folder, then file name, and each list
     * ends with an empty string. Each file entry holds a CRC, a preload length, an archive index,
     * an offset, a length and a 0xFFFF terminator, followed by the preloaded bytes.
     */
    private void vpk(File archive, File out) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(archive, "r")) {
            if (readUnsignedInt(raf) != 0x55AA1234L) throw new IOException("Invalid VPK");
            long version = readUnsignedInt(raf), treeSize = readUnsignedInt(raf);
            if ((version != 1 && version != 2) || treeSize > (64L << 20))
                throw new IOException("Unsupported VPK header");
            // Version 1 has a 12-byte header and version 2 a 28-byte one. A version 2 tree of 1000
            // bytes ends at 1028.
            long headerSize = version == 1 ? 12 : 28, treeEnd = headerSize + treeSize;
            if (treeEnd > raf.length()) throw new IOException("Truncated VPK directory");
            raf.seek(headerSize);
            while (true) {
                String extension = readString(raf, treeEnd);
                if (extension.isEmpty()) {
                    // The final empty extension must end exactly at the end of the tree.
                    if (raf.getFilePointer() != treeEnd) throw new IOException("Invalid VPK tree boundary");
                    break;
                }
                while (true) {
                    String directory = readString(raf, treeEnd);
                    if (directory.isEmpty()) break;
                    while (true) {
                        String filename = readString(raf, treeEnd);
                        if (filename.isEmpty()) break;
                        long crc = readUnsignedInt(raf);
                        int preload = readUnsignedShort(raf), archiveIndex = readUnsignedShort(raf);
                        long offset = readUnsignedInt(raf), length = readUnsignedInt(raf);
                        if (readUnsignedShort(raf) != 0xFFFF || raf.getFilePointer() + preload > treeEnd)
                            throw new IOException("Invalid VPK entry");
                        byte[] resident = new byte[preload]; raf.readFully(resident);
                        StringBuilder path = new StringBuilder();
                        // A single space stands for "none". The extension "mdl", folder
                        // "models/props" and name "crate" give "models/props/crate.mdl".
                        if (!directory.equals(" ")) path.append(directory).append('/');
                        path.append(filename);
                        if (!extension.equals(" ")) path.append('.').append(extension);
                        String dest = contentPath(path.toString(), profile);
                        // The preload bytes have already been read at this point, so skipping
                        // keeps the tree pointer aligned on the next entry.
                        if (dest == null) continue;
                        File source; long dataOffset;
                        // Index 0x7FFF means the data follows the tree in this same file, with
                        // offset counted from the end of the tree.
                        if (archiveIndex == 0x7FFF) { source = archive; dataOffset = treeEnd + offset; }
                        else {
                            String dirName = archive.getName();
                            if (!dirName.endsWith("_dir.vpk")) throw new IOException("Split VPK is missing its directory filename");
                            // The "_dir.vpk" suffix is swapped for a three-digit part number, so
                            // "pak01_dir.vpk" with index 3 reads "pak01_003.vpk".
                            String part = dirName.substring(0, dirName.length() - 8)
                                    + String.format(Locale.ROOT, "_%03d.vpk", archiveIndex);
                            source = SteamFiles.inside(archive.getParentFile(), part); dataOffset = offset;
                        }
                        try (RandomAccessFile data = new RandomAccessFile(source, "r")) {
                            // Written as a subtraction so that large offsets cannot overflow the
                            // comparison.
                            if (dataOffset > data.length() || length > data.length() - dataOffset)
                                throw new IOException("VPK data is truncated");
                            data.seek(dataOffset);
                            InputStream stream = new SequenceInputStream(new ByteArrayInputStream(resident),
                                    sliceStream(data, length));
                            // The preloaded bytes come before the archive data, and write checks
                            // the combined length and the tree's CRC.
                            write(out, dest, stream, preload + length, crc);
                        }
                    }
                }
            }
        }
    }

    private static long readUnsignedInt(RandomAccessFile in) throws IOException {
        // Reads four bytes as little-endian and widens them to an unsigned long.
        return Integer.toUnsignedLong(Integer.reverseBytes(in.readInt()));
    }

    private static int readUnsignedShort(RandomAccessFile in) throws IOException {
        return Short.toUnsignedInt(Short.reverseBytes(in.readShort()));
    }

    private static String readString(RandomAccessFile in, long end) throws IOException {
        return readString(in, end, 4096);
    }

    /**
     * Reads a null-terminated UTF-8 string of at most limit bytes. Throws if no terminator appears
     * before end or within limit.
     */
    private static String readString(RandomAccessFile in, long end, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (in.getFilePointer() < end && out.size() < limit) {
            int value = in.readUnsignedByte();
            if (value == 0) return out.toString(StandardCharsets.UTF_8.name());
            out.write(value);
        }
        throw new IOException("Invalid Workshop archive string");
    }

    /**
     * Yields exactly limit bytes from the file's current position, which is shared with the
     * caller. A file that ends early raises EOFException instead of returning a short stream.
     */
    private static InputStream sliceStream(RandomAccessFile in, long limit) {
        return new InputStream() {
            private long remaining = limit;

            @Override public int read() throws IOException {
                if (remaining == 0) return -1;
                int value = in.read();
                if (value < 0) throw new EOFException(); remaining--; return value;
            }

            @Override public int read(byte[] buffer, int offset, int length) throws IOException {
                if (length == 0) return 0; if (remaining == 0) return -1;
                int chunk = (int) Math.min(length, remaining), read = in.read(buffer, offset, chunk);
                if (read < 0) throw new EOFException(); remaining -= read; return read;
            }
        };
    }
}
