/*
 * Holds one process-wide reference to the game activity and a visibility flag, all guarded by the
 * class lock. initialize sets the owner and resets visibility, and setForeground toggles it.
 * shutdown clears both only when the activity passed in is the current owner.
 */
package com.fennotro.platform;

import android.app.Activity;

/**
 * The game activity that owns the in-game web panels, kept for the engine's permission and
 * browser calls while that activity lives.
 */
public final class GModWebView {
    private static Activity owner;
    private static boolean foreground;

    private GModWebView() {
    }

    /** Called by the game activity before the engine starts. */
    public static synchronized void initialize(Activity activity) {
        owner = activity;
        foreground = false;
    }

    public static synchronized void setForeground(boolean visible) {
        foreground = visible;
    }

    /** Clears the owner when it is the activity being destroyed. */
    public static synchronized void shutdown(Activity activity) {
        // Without this check, an old activity destroyed after a newer one called initialize would
        // clear the newer owner.
        if (owner != activity) return;
        owner = null;
        foreground = false;
    }

    /** The owning activity, or null when no game activity lives. */
    public static synchronized Activity owner() {
        return owner;
    }
}
