/*
 * Checks and requests Android runtime permissions through the Activity returned by
 * GModWebView.owner(). Requests are throttled by one static timestamp shared by all callers, so at
 * most one prompt is issued per 4 s interval.
 */
package com.fennotro.platform;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks and requests runtime permissions from the foreground Activity.
 */
public final class GModTrackingPermissions {
    private static final int REQUEST_CODE = 18004;
    private static final long REQUEST_INTERVAL_MS = 4_000L;
    /**
     * Starting at minus the interval lets the first request through even when elapsedRealtime is
     * still under 4000.
     */
    private static long lastRequest = -REQUEST_INTERVAL_MS;

    private GModTrackingPermissions() { }

    /** -1 no Activity, 0 denied, 1 granted. */
    public static int granted(String permission) {
        Context owner = GModWebView.owner();
        if (owner == null || permission == null) return -1;
        return owner.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED ? 1 : 0;
    }

    /** Requests missing permissions, at most once per request interval. */
    public static synchronized boolean request(String[] permissions) {
        Activity activity = GModWebView.owner();
        long now = SystemClock.elapsedRealtime();
        // Returns false when throttled, with no Activity, or when the Activity is finishing.
        if (activity == null || activity.isFinishing()
                || permissions == null
                || now - lastRequest < REQUEST_INTERVAL_MS) return false;
        List<String> missing = new ArrayList<>();
        for (String permission : permissions)
            if (permission != null && activity.checkSelfPermission(permission)
                    != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        if (missing.isEmpty()) return false;
        // The throttle is stamped only when a request is actually issued.
        lastRequest = now;
        // Posted to the UI thread. The finishing check is repeated because the Activity may finish
        // before the posted task runs.
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing())
                activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        });
        return true;
    }
}
