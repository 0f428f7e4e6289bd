/*
 * Checks and asks for the record-audio permission for the activity from GModWebView.owner().
 * request() lets through at most one prompt per four seconds and shows the system prompt on the UI
 * thread.
 */
package com.fennotro.platform;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;

public final class GModMicrophone {
    private static final int REQUEST_CODE = 22095;
    private static final long REQUEST_INTERVAL_MS = 4_000L;
    /**
     * Starting one interval in the past lets the first request() pass the throttle, because
     * elapsedRealtime() minus a negative value is at least the interval.
     */
    private static long lastRequest = -REQUEST_INTERVAL_MS;

    private GModMicrophone() {
    }

    /**
     * Returns -1 when there is no owner activity, 1 when RECORD_AUDIO is granted, otherwise 0.
     */
    public static int granted() {
        Context owner = GModWebView.owner();
        if (owner == null) return -1;
        return owner.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED ? 1 : 0;
    }

    public static synchronized void request() {
        Activity owner = GModWebView.owner();
        long now = SystemClock.elapsedRealtime();
        if (owner == null || owner.isFinishing() || now - lastRequest < REQUEST_INTERVAL_MS) return;
        // The time is recorded before the prompt is posted, so a prompt later skipped for a
        // finishing activity still counts against the throttle.
        lastRequest = now;
        owner.runOnUiThread(() -> {
            // Rechecked because the activity may have started finishing before this runs.
            if (owner.isFinishing()) return;
            owner.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE);
        });
    }
}
