package com.calvinor.flat;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Assembles a share-sized log bundle (a zip) out of the diagnostic reports dir, a captured
 * logcat tail and a device report the caller has already built. Oversized text files keep
 * their tail; oversized .pb files keep their head.
 */
final class LogBundle {
    /**
     * Static helpers only; never instantiated.
     */
    private LogBundle() {}

    /**
     * 1_572_864 bytes = 1.5 MiB. Also caps gl_info.txt.
     */
    static final long REPORT_CAP = 1_572_864L;       // per crash / hang / exit report
    static final long SESSION_CAP = 4 * 1024 * 1024L; // per session log
    /**
     * One budget shared by every shader entry, not a per-file cap.
     */
    static final long SHADERS_CAP = 2 * 1024 * 1024L; // all shader failures together
    // logcat tail bytes kept in memory.
    static final long LOGCAT_CAP = 4 * 1024 * 1024L;

    // Per-kind counts for the attachments.
    static final int SESSIONS = 2;
    static final int REPORTS_PER_KIND = 3;
    static final int MAX_SHADERS = 16;

    public static final class Input {
        /** Device report text; attached as report.txt. */
        String report = "";
        /** CrashReporter.exitHistory(); attached as exit-info.txt. null = none. */
        String exitInfo;
        /** Diagnostics dir holding gl_info.txt and the reports. null = no reports. */
        File diagDir;
        /** Report file whose whole group is included. */
        File focus;
        /**
         * Captured logcat tail, oldest byte first. null leaves logcat.txt present but without log
         * lines.
         */
        byte[] logcat;
        /** Bytes logcat emitted beyond the kept tail. */
        long logcatOmitted;
        /** Non-null = logcat failed or timed out; a header line precedes whatever was captured. */
        String logcatError;
    }

    /** Which reports go into the bundle: last SESSIONS sessions, REPORTS_PER_KIND newest
     *  of each crash kind, plus the focused file's group. Shaders: up to MAX_SHADERS
     *  newest, sorted by filename, appended last. */
    public static List<DiagnosticReports.Report> select(File dir, File focus) {
        List<DiagnosticReports.Report> all = DiagnosticReports.list(dir);
        // Order here is the entry order in the zip: sessions, then crash kinds, then the focus
        // group, then shaders.
        List<DiagnosticReports.Report> out = new ArrayList<>(DiagnosticReports.newest(all, DiagnosticReports.Kind.SESSION, SESSIONS));
        for (DiagnosticReports.Kind k : new DiagnosticReports.Kind[]{
                DiagnosticReports.Kind.NATIVE_CRASH, DiagnosticReports.Kind.JAVA_CRASH,
                DiagnosticReports.Kind.HANG, DiagnosticReports.Kind.EXIT})
            out.addAll(DiagnosticReports.newest(all, k, REPORTS_PER_KIND));
        // The focus group may overlap the newest-per-kind picks, so members are added only if
        // their file is not already listed.
        if (focus != null) {
            DiagnosticReports.Report r = DiagnosticReports.parse(focus);
            if (r != null)
                for (DiagnosticReports.Report g : DiagnosticReports.sameGroup(all, r))
                    if (!contains(out, g)) out.add(g);
        }
        // Picks the MAX_SHADERS newest first, then reorders only those by name. Being last lets
        // write() stop at the shader budget without cutting off other reports. A shader file
        // already listed in the focus group is not listed again.
        List<DiagnosticReports.Report> shaders = new ArrayList<>(
                DiagnosticReports.newest(all, DiagnosticReports.Kind.SHADER_FAIL, MAX_SHADERS));
        shaders.removeIf(s -> contains(out, s));
        shaders.sort((a, b) -> a.file.getName().compareTo(b.file.getName()));
        out.addAll(shaders);
        return out;
    }

    private static boolean contains(List<DiagnosticReports.Report> rs, DiagnosticReports.Report x) {
        // Duplicates are matched by file, not by Report identity.
        for (DiagnosticReports.Report r : rs) if (r.file.equals(x.file)) return true;
        return false;
    }

    public static List<String> write(Input in, OutputStream os) throws IOException {
        List<String> entries = new ArrayList<>();
        // Closing the ZipOutputStream also closes os.
        try (ZipOutputStream zos = new ZipOutputStream(os)) {
            text(zos, entries, "report.txt", in.report);
            if (in.exitInfo != null) text(zos, entries, "exit-info.txt", in.exitInfo);
            // logcat.txt is always written, even when it is empty.
            zos.putNextEntry(new ZipEntry("logcat.txt"));
            entries.add("logcat.txt");
            if (in.logcatError != null)
                zos.write(("[logcat: " + in.logcatError + "]\n").getBytes(StandardCharsets.UTF_8));
            if (in.logcat != null) writeTail(zos, in.logcat, in.logcatOmitted);
            zos.closeEntry();
            // Without a diagnostics dir the bundle holds only report.txt, optional exit-info.txt
            // and logcat.txt.
            if (in.diagDir != null) {
                File glInfo = new File(in.diagDir, "gl_info.txt");
                if (glInfo.isFile()) file(zos, entries, "gl_info.txt", glInfo, REPORT_CAP);
                long shaderBytes = 0;
                for (DiagnosticReports.Report r : select(in.diagDir, in.focus)) {
                    if (r.kind == DiagnosticReports.Kind.SHADER_FAIL) {
                        // Remaining shader budget is passed as the file cap, so each shader is cut
                        // to what is left.
                        long left = SHADERS_CAP - shaderBytes;
                        // Safe to stop the loop because select() puts shaders last.
                        if (left <= 0) break;
                        shaderBytes += file(zos, entries, "shaders/" + r.file.getName(), r.file, left);
                    } else {
                        long cap = r.kind == DiagnosticReports.Kind.SESSION
                                ? SESSION_CAP : REPORT_CAP;
                        file(zos, entries, r.file.getName(), r.file, cap);
                    }
                }
            }
        }
        return entries;
    }

    private static void text(ZipOutputStream zos, List<String> entries, String name, String s) throws IOException {
        zos.putNextEntry(new ZipEntry(name));
        zos.write(s.getBytes(StandardCharsets.UTF_8));
        zos.closeEntry();
        entries.add(name);
    }

    /** Streams one file into its own entry. Over-cap .pb files are binary and keep only
     *  their first `cap` bytes; text files keep the tail and say what was dropped. */
    private static long file(ZipOutputStream zos, List<String> entries, String name,
                             File src, long cap) throws IOException {
        // Length is read once. If the file then shrinks, copy() stops at EOF and returns fewer
        // bytes.
        long len = src.length();
        ZipEntry e = new ZipEntry(name);
        e.setTime(src.lastModified());
        zos.putNextEntry(e);
        entries.add(name);
        long written = 0;
        try (RandomAccessFile raf = new RandomAccessFile(src, "r")) {
            if (len > cap) {
                if (name.endsWith(".pb")) written = copy(raf, 0, cap, zos);
                else {
                    // Example: len 5 MiB, cap 1.5 MiB leaves skip 3.5 MiB, so only the last 1.5
                    // MiB is copied.
                    long skip = len - cap;
                    byte[] hdr = ("[... first " + skip + " bytes omitted ...]\n")
                            .getBytes(StandardCharsets.UTF_8);
                    zos.write(hdr); written += hdr.length;
                    written += copy(raf, skip, cap, zos);
                }
            } else written = copy(raf, 0, len, zos);
        } catch (IOException ex) {
            // The entry is already open, so the failure is recorded inside it rather than leaving
            // a half-written entry unexplained.
            zos.write(("[could not read " + src.getName() + ": " + ex.getMessage() + "]\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        zos.closeEntry();
        return written;
    }

    /**
     * Returns the bytes actually copied: less than n if EOF comes first.
     */
    private static long copy(RandomAccessFile raf, long pos, long n, OutputStream out) throws IOException {
        raf.seek(pos);
        byte[] buf = new byte[65536];
        long done = 0;
        while (done < n) {
            // The int cast is bounded by buf.length, so a long n cannot overflow it.
            int r = raf.read(buf, 0, (int) Math.min(buf.length, n - done));
            if (r < 0) break;
            out.write(buf, 0, r);
            done += r;
        }
        return done;
    }

    /** Rolling tail buffer: keeps the last `cap` bytes of a stream of any length without ever holding more than `cap` in memory. */
    public static final class TailBuffer extends OutputStream {
        private final byte[] ring;
        private long total;

        /**
         * Capacity below 1 becomes 1, so the modulo below never divides by zero.
         */
        public TailBuffer(int cap) { ring = new byte[Math.max(1, cap)]; }

        @Override public void write(int b) { ring[(int) (total++ % ring.length)] = (byte) b; }

        @Override public void write(byte[] buf, int off, int len) {
            // Example: ring 4, write 10 bytes. The first 6 are skipped and counted in total, and
            // the last 4 are copied.
            if (len >= ring.length) { // whole input fills the ring: just keep its tail
                off += len - ring.length; total += len - ring.length; len = ring.length;
            }
            while (len > 0) { // at most two arraycopys, at most one wrap
                int pos = (int) (total % ring.length);
                int n = Math.min(len, ring.length - pos);
                System.arraycopy(buf, off, ring, pos, n);
                off += n; len -= n; total += n;
            }
        }

        public long total() { return total; }
        /**
         * Bytes written that fell out of the ring.
         */
        public long omitted() { return Math.max(0, total - ring.length); }

        /** Exactly the last min(total, cap) bytes, oldest first. */
        public byte[] tail() {
            // Example: ring 4, total 6 gives size 4, start 2, pos 2, first 2. Copies ring[2..3]
            // then ring[0..1].
            int size = (int) Math.min(total, ring.length);
            byte[] out = new byte[size];
            long start = total - size;
            int pos = (int) (start % ring.length);
            int first = Math.min(size, ring.length - pos);
            System.arraycopy(ring, pos, out, 0, first);
            System.arraycopy(ring, 0, out, first, size - first);
            return out;
        }
    }

    /**
     * Writes data, which is the kept tail. When omitted > 0 it drops everything up to and
     * including the first newline and adds a header counting those bytes. If data has no newline
     * at all, only the header is written.
     */
    public static void writeTail(OutputStream out, byte[] data, long omitted) throws IOException {
        int start = 0;
        if (omitted > 0) {
            while (start < data.length && data[start] != '\n') start++;
            if (start < data.length) start++; // never start mid-line
            // Count the dropped partial first line as omitted too.
            out.write(("[... first " + (omitted + start) + " bytes omitted ...]\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        out.write(data, start, data.length - start);
    }
}
