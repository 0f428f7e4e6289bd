/*
 * Shows a dismissible banner for the most recent crash report found by CrashReporter.scan. The
 * scan runs on CrashReporter.EXECUTOR, and its result is applied on the main thread. The banner
 * holds a Share action and a Dismiss action. view() builds the container, refresh() triggers
 * scans, and shown keeps the last report so a rebuilt view can show it again.
 */
package com.calvinor.flat;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class CrashBanner {
    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so that refresh() can cancel exactly this pending callback.
     */
    private final Runnable delayedScan = this::scan;
    private Skin skin;
    private LinearLayout container;
    /**
     * Set by each completed scan and cleared by hide(). fill() is skipped until view() has
     * supplied a container and a skin.
     */
    private DiagnosticReports.Report shown;

    public CrashBanner(Activity activity) { this.activity = activity; }

    public View view(Skin ui) {
        skin = ui;
        container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setVisibility(View.GONE);
        if (shown != null) fill(shown);
        return container;
    }

    /**
     * Scans now, then schedules one more scan after 4 seconds. The delayed runnable calls scan
     * rather than refresh, so it does not repeat.
     */
    public void refresh() { main.removeCallbacks(delayedScan); scan(); main.postDelayed(delayedScan, 4000); }

    /**
     * Drops every pending callback on the main handler, including the delayed scan and any result
     * already posted.
     */
    public void stop() { main.removeCallbacksAndMessages(null); }

    private void scan() {
        CrashReporter.EXECUTOR.execute(() -> {
            DiagnosticReports.Report report = null;
            try { report = CrashReporter.scan(activity.getApplicationContext()); } catch (Exception ignored) {}
            final DiagnosticReports.Report latest = report;
            main.post(() -> {
                // The scan result arrives later, so it is discarded if the activity is going away.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                shown = latest;
                if (latest == null) hide(); else fill(latest);
            });
        });
    }

    private void hide() {
        shown = null;
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    private void fill(DiagnosticReports.Report report) {
        if (container == null || skin == null) return;
        container.removeAllViews();
        ViewGroup panel = skin.panel(0xffe8604f);
        String date = new SimpleDateFormat("MMM d, HH:mm", Locale.getDefault())
                .format(new Date(report.epochMs));
        panel.addView(skin.label(report.kind.title + " · " + date, 0xffe8604f));
        panel.addView(skin.text("The game closed unexpectedly. Share crash report?", 14, 0xffe6eaed),
                skin.below(4));
        LinearLayout actions = new LinearLayout(activity);
        // Hiding happens only through the callback handed to LogShare.
        actions.addView(skin.secondary("Share", () ->
                        LogShare.share(activity, skin, report.file, this::hide)),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams dismissParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        dismissParams.leftMargin = skin.dp(8);
        actions.addView(skin.secondary("Dismiss", () -> {
            // Dismiss records the report's timestamp with CrashReporter before hiding. Share does
            // not do this.
            CrashReporter.markBannerSeen(activity, report.epochMs);
            hide();
        }), dismissParams);
        panel.addView(actions, skin.below(10));
        LinearLayout.LayoutParams params = skin.below(0);
        params.bottomMargin = skin.dp(14);
        container.addView(panel, params);
        container.setVisibility(View.VISIBLE);
    }
}
