package com.calvinor.flat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** Builds the diagnostic zip off the UI thread and opens the share chooser. Only a few
 *  recent bundles survive in the share dir (see {@link #SHARE_KEEP_FILES}). */
final class LogShare {
    /**
     * Upper bound on waiting for logcat; whatever was read by then is kept.
     */
    static final long LOGCAT_TIMEOUT_MS = 15_000;
    static final long GL_TIMEOUT_MS = 5_000;

    /** Number of newest zips kept in the share dir, counting the one being built. */
    static final int SHARE_KEEP_FILES = 3;

    /** Any zip older than this is dropped at the next share even if within the keep count. */
    static final long SHARE_KEEP_MS = 24L * 60 * 60 * 1000;

    private static final String TAG = "GDroid";

    private LogShare() {}

    /** Drops files that are too old or beyond the keep count. Files sort newest-first by
     *  mtime; room is left for the bundle about to be written. */
    public static void cleanShareDir(File dir, long now) {
        // null when the dir can't be listed; nothing is deleted then.
        File[] zips = dir.listFiles();
        if (zips == null) return;
        Arrays.sort(zips, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (int i = 0; i < zips.length; i++) {
            boolean overAge = now - zips[i].lastModified() > SHARE_KEEP_MS;
            // SHARE_KEEP_FILES - 1 existing files survive, so the new zip makes SHARE_KEEP_FILES.
            // Every file counts, including leftover .part files.
            boolean overCount = i >= SHARE_KEEP_FILES - 1;
            // Delete failures are ignored; the file is retried at the next share.
            if (overAge || overCount) zips[i].delete();
        }
    }

    /** @param focus the crash report the share is about, or null. */
    public static void share(final Activity a, Skin sk, final File focus,
                             final Runnable afterBuilt) {
        final Context app = a.getApplicationContext();
        final Handler ui = new Handler(Looper.getMainLooper()); // before the worker can post
        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(sk.dp(24), sk.dp(12), sk.dp(24), sk.dp(8));
        body.addView(sk.text("Collecting the game's logs, crash reports and device details. "
                        + "Nothing is sent until you choose an app.",
                13.5f, 0xFF8D99A3));
        ProgressBar bar = sk.progress();
        bar.setIndeterminate(true);
        LinearLayout.LayoutParams lp = sk.below(14);
        lp.height = sk.dp(3);
        body.addView(bar, lp);
        // Not cancelable: the worker always dismisses it when it posts back.
        final AlertDialog busy = new AlertDialog.Builder(a)
                .setTitle("Share logs")
                .setView(body)
                .setCancelable(false)
                .show();
        CrashReporter.EXECUTOR.execute(() -> {
            File zip = null;
            Exception err = null;
            // Stays 0 when no crash report exists.
            long newestCrashMs = 0;
            try {
                zip = build(app, focus);
                DiagnosticReports.Report c = DiagnosticReports.newestCrash(
                        DiagnosticReports.list(CrashReporter.dir(app)));
                if (c != null) newestCrashMs = c.epochMs;
            } catch (Exception e) { err = e; Log.e(TAG, "Share logs", e); }
            final Exception fErr = err;
            final File fZip = zip;
            final long fNewestCrashMs = newestCrashMs;
            ui.post(() -> {
                // The dialog's window may already be gone if the activity was torn down.
                try { busy.dismiss(); } catch (Exception ignored) {}
                // No toast or chooser for an activity that is finishing or destroyed.
                if (a.isFinishing() || a.isDestroyed()) return;
                if (fErr != null || fZip == null) {
                    Toast.makeText(a, "Could not collect logs: "
                            + (fErr == null ? "?" : fErr.getMessage()), Toast.LENGTH_LONG).show();
                    return;
                }
                // Opening the chooser hands the bundle to another app: acknowledge the banner
                // for the newest crash.
                CrashReporter.markBannerSeen(app, fNewestCrashMs);
                if (afterBuilt != null) afterBuilt.run();
                open(a, fZip);
            });
        });
    }

    private static void open(Activity a, File zip) {
        Uri uri = DiagnosticsProvider.uriFor(a, zip);
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("application/zip")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT,
                        a.getString(R.string.app_name) + " logs " + CrashReporter.appVersion())
                .putExtra(Intent.EXTRA_TEXT, a.getString(R.string.app_name) + " "
                        + CrashReporter.appVersion() + " on " + CrashReporter.device())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        send.setClipData(ClipData.newRawUri(zip.getName(), uri)); // ensure the grant covers the stream
        Intent chooser = Intent.createChooser(send, "Share logs");
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Starting the chooser can throw; a toast beats a crash.
        try {
            a.startActivity(chooser);
        } catch (Exception e) {
            Toast.makeText(a, "No app can share the logs: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /** Everything the bundle needs, gathered fresh. Call off the UI thread: logcat can take
     *  LOGCAT_TIMEOUT_MS and the GL probe its own GL_TIMEOUT_MS. @param focus crash report
     *  whose group is included. */
    public static File build(Context ctx, File focus) throws IOException {
        File logs = CrashReporter.dir(ctx);
        try {
            CrashReporter.recordExits(ctx);
        } catch (Exception e) {
            Log.w(TAG, "Exit scan", e);
        }
        // Prunes before the bundle is assembled, so pruned reports are not included.
        DiagnosticReports.prune(logs, 5, 4194304L, 3, System.currentTimeMillis());

        LogBundle.Input in = new LogBundle.Input();
        in.diagDir = logs;
        in.focus = focus;

        // Each section is built independently: one failure leaves a note in its place instead
        // of aborting the bundle.
        String gl;
        // Throwable, not Exception, so errors in the probe also become a note. gl is still
        // embedded in the fallback report below.
        try { gl = GlProbe.report(GL_TIMEOUT_MS); }
        catch (Throwable t) { gl = "GL probe failed: " + t + "\n"; }
        try { in.report = DeviceReport.build(ctx, gl); }
        catch (Throwable t) { in.report = "report failed: " + t + "\n\n" + gl; }
        try { in.exitInfo = CrashReporter.exitHistory(ctx); }
        catch (Throwable t) { in.exitInfo = "exit history failed: " + t + "\n"; }

        captureLogcat(in);

        // Written as .part first and renamed, so a half-written zip is never shared.
        File outDir = DiagnosticsProvider.shareDir(ctx);
        // Checks isDirectory first so an existing dir is not treated as a mkdirs failure.
        if (!outDir.isDirectory() && !outDir.mkdirs()) throw new IOException("Cannot create " + outDir);
        cleanShareDir(outDir, System.currentTimeMillis());
        // Locale.ROOT keeps ASCII digits in the filename whatever the device locale.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
        File zip = new File(outDir, "gdroid-logs-" + stamp + ".zip");
        File part = new File(outDir, zip.getName() + ".part");
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(part))) {
            LogBundle.write(in, os);
        }
        if (!part.renameTo(zip)) throw new IOException("Cannot write " + zip);
        return zip;
    }

    /** Dumps the device log into a bounded tail buffer; on timeout the partial output is kept. */
    private static void captureLogcat(LogBundle.Input in) {
        // LOGCAT_CAP is 4 MiB, which fits in an int.
        LogBundle.TailBuffer buffer = new LogBundle.TailBuffer((int) LogBundle.LOGCAT_CAP);
        Process p = null;
        try {
            p = new ProcessBuilder("logcat", "-d", "-v", "threadtime",
                    "-t", "20000").redirectErrorStream(true).start();
            InputStream is = p.getInputStream();
            Thread drain = new Thread(() -> {
                byte[] buf = new byte[64 * 1024];
                try {
                    // Stops on EOF. A read failure after destroyForcibly also ends the loop.
                    for (int n; (n = is.read(buf)) > 0; ) {
                        synchronized (buffer) {
                            buffer.write(buf, 0, n);
                        }
                    }
                } catch (IOException e) { /* process destroyed on timeout */ }
            }, "GDroid-logcat");
            // Daemon, so a drain thread still blocked after the join timeout can't keep the
            // process alive.
            drain.setDaemon(true);
            drain.start();
            if (!p.waitFor(LOGCAT_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                in.logcatError = "timed out after " + LOGCAT_TIMEOUT_MS
                        + " ms; partial output";
                p.destroyForcibly();
            }
            drain.join(2_000); // bounded: a stuck pipe read can't hold the share hostage
        } catch (Exception e) {
            in.logcatError = e.toString();
            if (p != null) p.destroyForcibly();
        }
        // The drain thread may still be writing after join times out; the lock keeps tail() and
        // omitted() consistent with each other.
        synchronized (buffer) {
            in.logcat = buffer.tail();
            in.logcatOmitted = buffer.omitted();
        }
    }
}
