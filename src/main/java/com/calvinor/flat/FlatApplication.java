package com.calvinor.flat;

import android.app.Application;

/**
 * Process-wide initialization point; installs the crash reporter when the process starts.
 */
public final class FlatApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs in every process of the app, including the game process.
        CrashReporter.install(this);
    }
}
