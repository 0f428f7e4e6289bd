package com.calvinor.flat;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;
import android.system.Os;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records Java crashes and abnormal process exits as reports in the diagnostics folder, which
 * the launcher, the game process and the engine share.
 */
final class CrashReporter {
    /** One daemon worker for banner scans and log bundles. */
    static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "GDroid-diagnostics");
        thread.setDaemon(true);
        return thread;
    });

    private static final String PREFS = "diagnostics";
    private static final String BANNER_SEEN = "banner_seen";
    private static final String EXITS_SEEN = "exits_seen";
    /** Lines "pid epochMs", one per deliberate exit; read by recordExits. */
    private static final String MARKERS = "exit_markers.txt";
    private static final long TRACE_CAP = 4L * 1024 * 1024;

    private CrashReporter() {}

    /** Writes a Java crash report for every uncaught exception, then hands it on. */
    static void install(Context context) {
        final File dir = dir(context);
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                StringWriter trace = new StringWriter();
                error.printStackTrace(new PrintWriter(trace));
                long now = System.currentTimeMillis();
                String text = "version: " + appVersion() + "\ndevice: " + device()
                        + "\nprocess: " + Process.myPid() + "\nthread: " + thread.getName()
                        + "\ntime: " + ExitReasons.time(now) + "\n\n" + trace;
                Storage.atomicText(new File(dir, DiagnosticReports.Kind.JAVA_CRASH.fileName(now, Process.myPid(), "txt")),
                        text);
            } catch (Throwable ignored) {
                // The crash itself must still reach the previous handler.
            }
            if (previous != null) previous.uncaughtException(thread, error);
        });
    }

    /** The diagnostics folder; it may not exist yet. */
    static File dir(Context context) {
        return new File(context.getFilesDir(), "diagnostics");
    }

    /** The newest crash report the banner has not shown and been dismissed for, or null. */
    static DiagnosticReports.Report scan(Context context) {
        try {
            recordExits(context);
        } catch (Exception ignored) {
            // Without the exit history the crash reports already on disk still count.
        }
        DiagnosticReports.Report crash = DiagnosticReports.newestCrash(DiagnosticReports.list(dir(context)));
        long seen = prefs(context).getLong(BANNER_SEEN, 0);
        return crash != null && crash.epochMs > seen ? crash : null;
    }

    /** Marks crashes up to epochMs as seen; an older mark never replaces a newer one. */
    static synchronized void markBannerSeen(Context context, long epochMs) {
        SharedPreferences prefs = prefs(context);
        if (epochMs > prefs.getLong(BANNER_SEEN, 0)) prefs.edit().putLong(BANNER_SEEN, epochMs).commit();
    }

    /** Writes an exit report for every abnormal exit Android recorded since the last call. */
    static synchronized void recordExits(Context context) throws IOException {
        if (Build.VERSION.SDK_INT < 30) return;
        SharedPreferences prefs = prefs(context);
        long done = prefs.getLong(EXITS_SEEN, 0);
        long newest = done;
        Map<Integer, Long> markers = markers(context);
        File dir = dir(context);
        for (ApplicationExitInfo info : exits(context)) {
            if (info.getTimestamp() <= done) continue;
            newest = Math.max(newest, info.getTimestamp());
            ExitReasons.Record rec = record(info);
            if (!abnormal(context, rec, markers)) continue;
            DiagnosticReports.Kind kind = DiagnosticReports.Kind.EXIT;
            byte[] trace = trace(info);
            boolean tombstone = rec.reason == ExitReasons.REASON_CRASH_NATIVE;
            String text = "version: " + appVersion() + "\ndevice: " + device() + "\n\n"
                    + ExitReasons.format(rec);
            if (trace != null && !tombstone) text += "\n" + new String(trace, StandardCharsets.UTF_8);
            Storage.atomicText(new File(dir, kind.fileName(rec.timestamp, rec.pid, "txt")), text);
            if (trace != null && tombstone) Storage.atomicBytes(new File(dir, kind.fileName(rec.timestamp, rec.pid, "pb")), trace);
        }
        if (newest > done) prefs.edit().putLong(EXITS_SEEN, newest).commit();
    }

    /** Every exit Android keeps for the app, marked abnormal or clean, for exit-info.txt. */
    static String exitHistory(Context context) throws IOException {
        if (Build.VERSION.SDK_INT < 30) return "Exit history needs Android 11 or later.\n";
        Map<Integer, Long> markers = markers(context);
        StringBuilder out = new StringBuilder();
        for (ApplicationExitInfo info : exits(context)) {
            ExitReasons.Record rec = record(info);
            out.append(abnormal(context, rec, markers) ? "[abnormal]\n" : "[normal]\n").append(ExitReasons.format(rec)).append('\n');
        }
        return out.length() == 0 ? "No exits recorded.\n" : out.toString();
    }

    static String appVersion() {
        return BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")";
    }

    static String device() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")";
    }

    /** Tells the engine where to write its session logs, crash, hang and shader reports. */
    static void exportEnvironment(Context context) throws Exception {
        File dir = dir(context);
        Storage.mkdir(dir);
        Os.setenv("GDROID_DIAGNOSTICS_DIR", dir.getAbsolutePath(), true);
        Os.setenv("GDROID_VERSION", appVersion(), true);
    }

    /**
     * Records that this process ends on purpose, so its exit is not reported, and ends it. Does
     * not return on a device.
     */
    static void exitNormally(Context context) {
        int pid = Process.myPid();
        try {
            File dir = dir(context);
            dir.mkdirs();
            try (OutputStream out = new FileOutputStream(new File(dir, MARKERS), true)) {
                out.write((pid + " " + System.currentTimeMillis() + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException ignored) {
            // Without the marker the exit is reported as abnormal; the process still ends.
        }
        Process.killProcess(pid);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static List<ApplicationExitInfo> exits(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getHistoricalProcessExitReasons(context.getPackageName(), 0, 0);
    }

    private static ExitReasons.Record record(ApplicationExitInfo info) {
        return new ExitReasons.Record(info.getTimestamp(), info.getPid(), info.getProcessName(),
                info.getReason(), info.getStatus(), info.getImportance(), info.getPss(),
                info.getRss(), info.getDescription());
    }

    /** A SIGKILL while in the background is the system reclaiming memory, not a crash. */
    private static boolean abnormal(Context context, ExitReasons.Record rec, Map<Integer, Long> markers) {
        boolean background = rec.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
        return ExitReasons.abnormal(rec, context.getPackageName(), background)
                && !ExitReasons.cleanExit(rec, markers);
    }

    /** The last deliberate-exit time of each pid. */
    private static Map<Integer, Long> markers(Context context) throws IOException {
        Map<Integer, Long> out = new HashMap<>();
        File file = new File(dir(context), MARKERS);
        if (!file.isFile()) return out;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split(" ");
            if (parts.length != 2) continue;
            try {
                out.put(Integer.parseInt(parts[0]), Long.parseLong(parts[1]));
            } catch (NumberFormatException ignored) {
                // A line cut short by a dying process.
            }
        }
        return out;
    }

    /** The ANR trace or native tombstone of an exit, at most TRACE_CAP bytes, or null. */
    private static byte[] trace(ApplicationExitInfo info) {
        try (InputStream in = info.getTraceInputStream()) {
            if (in == null) return null;
            return in.readNBytes((int) TRACE_CAP);
        } catch (IOException e) {
            return null;
        }
    }
}
