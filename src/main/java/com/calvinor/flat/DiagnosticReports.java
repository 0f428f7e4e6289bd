package com.calvinor.flat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The reports in the diagnostics folder, named "kind-epochMs-pid.ext" (for example
 * "java_crash-1700000000000-4242.txt"); other files there, such as gl_info.txt, are no reports.
 */
final class DiagnosticReports {
    private static final Pattern NAME = Pattern.compile(
            "(session|native_crash|java_crash|hang|exit|shader_fail)-(\\d{1,19})-(\\d{1,10})\\.(txt|log|pb)");
    /** Reports of one process whose times lie further apart than this belong to different runs. */
    private static final long GROUP_WINDOW_MS = 24L * 60 * 60 * 1000;
    private static final Comparator<Report> NEWEST_FIRST = (a, b) -> Long.compare(b.epochMs, a.epochMs);

    enum Kind {
        SESSION("Session log"),
        NATIVE_CRASH("Game crash"),
        JAVA_CRASH("App crash"),
        HANG("Game froze"),
        EXIT("Unexpected exit"),
        SHADER_FAIL("Shader failure");

        final String title;

        Kind(String title) { this.title = title; }

        /** The file name for a report of this kind written at epochMs by process pid. */
        String fileName(long epochMs, int pid, String ext) {
            return name().toLowerCase(Locale.ROOT) + "-" + epochMs + "-" + pid + "." + ext;
        }
    }

    static final class Report {
        final File file;
        final Kind kind;
        final long epochMs;
        private final int pid;

        private Report(File file, Kind kind, long epochMs, int pid) {
            this.file = file;
            this.kind = kind;
            this.epochMs = epochMs;
            this.pid = pid;
        }
    }

    private DiagnosticReports() {}

    /** Kind and time from the file's name, or null when it is no report. */
    static Report parse(File f) {
        Matcher m = NAME.matcher(f.getName());
        if (!m.matches()) return null;
        try {
            return new Report(f, Kind.valueOf(m.group(1).toUpperCase(Locale.ROOT)),
                    Long.parseLong(m.group(2)), Integer.parseInt(m.group(3)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Every report in dir, newest first; empty when dir is missing. */
    static List<Report> list(File dir) {
        List<Report> out = new ArrayList<>();
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return out;
        for (File f : files) {
            Report r = f.isFile() ? parse(f) : null;
            if (r != null) out.add(r);
        }
        out.sort(NEWEST_FIRST);
        return out;
    }

    /** Up to n reports of kind k, newest first. */
    static Collection<Report> newest(List<Report> all, Kind k, int n) {
        List<Report> out = new ArrayList<>();
        for (Report r : sorted(all)) if (r.kind == k && out.size() < n) out.add(r);
        return out;
    }

    /** The newest native crash, Java crash, hang or abnormal exit, or null. */
    static Report newestCrash(List<Report> all) {
        for (Report r : sorted(all))
            if (r.kind == Kind.NATIVE_CRASH || r.kind == Kind.JAVA_CRASH
                    || r.kind == Kind.HANG || r.kind == Kind.EXIT) return r;
        return null;
    }

    /** The reports of r's process run (same pid, within a day), r itself included. */
    static Iterable<Report> sameGroup(List<Report> all, Report r) {
        List<Report> out = new ArrayList<>();
        out.add(r);
        for (Report g : all)
            if (!g.file.equals(r.file) && g.pid == r.pid
                    && Math.abs(g.epochMs - r.epochMs) <= GROUP_WINDOW_MS) out.add(g);
        return out;
    }

    /**
     * Keeps the newest sessions, the newest perKind reports of every other kind, and of the
     * shader failures only the newest that fit in maxBytes together; deletes the rest. Reports
     * dated after nowMs (the clock was set back) count as the oldest.
     */
    static void prune(File dir, int sessions, long maxBytes, int perKind, long nowMs) {
        List<Report> all = list(dir);
        List<Report> order = new ArrayList<>();
        for (Report r : all) if (r.epochMs <= nowMs) order.add(r);
        for (Report r : all) if (r.epochMs > nowMs) order.add(r);
        int[] counts = new int[Kind.values().length];
        long shaderBytes = 0;
        for (Report r : order) {
            int seen = ++counts[r.kind.ordinal()];
            boolean keep;
            if (r.kind == Kind.SESSION) keep = seen <= sessions;
            else if (r.kind == Kind.SHADER_FAIL) keep = (shaderBytes += r.file.length()) <= maxBytes;
            else keep = seen <= perKind;
            if (!keep) r.file.delete();
        }
    }

    private static List<Report> sorted(List<Report> all) {
        List<Report> out = new ArrayList<>(all);
        out.sort(NEWEST_FIRST);
        return out;
    }
}
