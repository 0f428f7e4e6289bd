/*
 * Imports game content from a user-chosen folder as a foreground service, holding a notification
 * and a partial wake lock while a background thread does the work. onStartCommand runs one import
 * at a time, tracked by the static running flag. A Pause intent sets cancelled, and the progress
 * callbacks check it and abort with an IOException. importContent first tries a direct move from a
 * resolvable local path and falls back to a document-based copy. It then records the shared
 * location in preferences and removes older copies once Storage.ready accepts the result. Status
 * text, the error flag and progress are saved to the import preferences, and the notification
 * mirrors progress when posting is allowed.
 */
package com.calvinor.flat;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.io.IOException;

/** Foreground service that imports game content from a selected folder. */
public final class ImportService extends Service {

    /**
     * Checked and set by onStartCommand on the main thread and cleared by the worker. It is
     * volatile so the main thread sees the worker's clear.
     */
    static volatile boolean running;
    private static final String CHANNEL = "content_import";
    private static final int NOTICE = 620;

    private PowerManager.WakeLock wake;
    /**
     * Set on the main thread by the Pause action, onTimeout and onDestroy, and read by the worker
     * through checkCancel.
     */
    private volatile boolean cancelled;
    /**
     * Last progress value, stored with every status write. The copy path can set it to -1 for
     * indeterminate progress.
     */
    private int percent;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "Game import",
                        NotificationManager.IMPORTANCE_LOW));
    }

    @Override public int onStartCommand(Intent intent, int flags, int start) {
        // With no intent there is no source to import, so the service stops at once.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        // Pause only raises the flag. The worker notices it at its next progress update below 100
        // and then stops the service from its own finally block.
        if ("cancel".equals(intent.getAction())) {
            cancelled = true;
            return START_NOT_STICKY;
        }
        // A start that arrives while an import is running is ignored, and its source is dropped.
        if (running) return START_NOT_STICKY;
        running = true;
        cancelled = false;
        percent = 0;
        // Overwrites the previous result with a fresh message and progress 0 before the new import
        // begins.
        status("Checking core game files…", false);
        startForeground(NOTICE, notification("Preparing game import…", 0));
        wake = getSystemService(PowerManager.class)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GDroid:Import");
        // Bounds the wake lock to 6 hours (6 × 60 × 60 × 1000 = 21,600,000 ms) in case the finally
        // block never releases it.
        wake.acquire(6L * 60 * 60 * 1000);
        final Uri source = intent.getData();
        final String profileId = intent.getStringExtra("profile");
        new Thread(() -> {
            try {
                // The Storage lease covers the whole import and is closed before the outer finally
                // block runs.
                try (Storage.Lease lease = Storage.lock(this)) {
                    if (source == null) throw new IOException("No content folder was selected");
                    final GameContentProfile profile = profileId != null
                            ? GameContentProfile.forId(profileId) : GameContentProfile.DEFAULT;
                    importContent(source, intent.getBooleanExtra("copy", false), profile);
                    status("Import complete. Game is ready.", false);
                }
            } catch (Exception exception) {
                // Every failure, including a pause raised by checkCancel, is saved as an error
                // status. The status uses the exception's message, or its toString when the
                // message is null.
                status(exception.getMessage() == null
                        ? exception.toString() : exception.getMessage(), true);
            } finally {
                if (wake != null && wake.isHeld()) wake.release();
                running = false;
                // Stops on the main thread, where onStartCommand runs, so an import started after
                // running was cleared keeps its notification and service.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (running) return;
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf();
                });
            }
        }, "GDroid-content-import").start();
        return START_NOT_STICKY;
    }

    /**
     * When the foreground-service time limit is reached, the worker is flagged to stop and the
     * service ends.
     */
    @Override public void onTimeout(int id, int type) { cancelled = true; stopSelf(); }

    /**
     * Destroying the service also flags the worker, so it aborts at its next progress update.
     */
    @Override public void onDestroy() { cancelled = true; super.onDestroy(); }

    private void checkCancel() throws IOException {
        if (cancelled) throw new IOException(
                "Import paused. Select the same parent folder to resume.");
    }

    private Notification notification(String text, int percent) {
        // Request codes 0 and 1 keep the open and pause PendingIntents apart.
        final PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this,
                LauncherActivity.class), PendingIntent.FLAG_IMMUTABLE);
        final PendingIntent pause = PendingIntent.getService(this, 1,
                new Intent(this, ImportService.class).setAction("cancel"),
                PendingIntent.FLAG_IMMUTABLE);
        // A negative percent shows an indeterminate bar, with the shown value clamped to 0.
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Importing Source Game")
                .setContentText(text)
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, Math.max(0, percent), percent < 0)
                .addAction(new Notification.Action.Builder(null, "Pause", pause).build())
                .build();
    }

    private void status(String message, boolean failed) {
        // apply saves in the background and its result is not checked, unlike the commit in
        // importContent.
        getSharedPreferences("import", MODE_PRIVATE).edit()
                .putString("status", message).putBoolean("error", failed)
                .putInt("progress", percent).apply();
    }

    private void progress(String label, int percent) {
        this.percent = percent;
        status(label, false);
        // Below API 33, or when POST_NOTIFICATIONS is granted, the notification is updated. The
        // status and percent are saved either way.
        if (Build.VERSION.SDK_INT < 33
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            getSystemService(NotificationManager.class).notify(NOTICE,
                    notification(label, this.percent));
        }
    }

    private void importContent(Uri source, boolean forceSlow, GameContentProfile profile)
            throws IOException {
        if (!LocalFolder.hasAccess(this))
            throw new IOException("Allow file access, then select the game folder again.");
        final File destination = LocalFolder.destination(this);
        final String installFolder = GameFolder.installFolder(profile);
        final File target;
        // A null install folder means the profile's files go straight into the destination.
        if (installFolder == null) {
            target = destination;
        } else {
            target = new File(destination, installFolder);
            Storage.mkdir(target);
        }
        File localSource;
        // forceSlow skips path resolution, and a failed resolve switches the import to the copy
        // path.
        try { localSource = forceSlow ? null : LocalFolder.resolve(this, source); }
        catch (IOException ignored) { localSource = null; forceSlow = true; }
        // If a copy staging folder already exists under target, the move is skipped and the copy
        // path runs.
        if (!forceSlow && CopyImporter.staging(target).exists()) forceSlow = true;
        if (!forceSlow) {
            try {
                // Move progress is scaled into 0..90 (50 becomes 45), which leaves 95 and 100 for
                // the finishing steps. Cancellation is checked only for values below 100.
                MoveImporter.move(localSource, target, profile, (label, value) -> {
                    if (value < 100) checkCancel();
                    progress(label, value * 90 / 100);
                });
            } catch (MoveImporter.MoveUnavailable exception) {
                // When a move is not possible, the copy path takes over from the same target.
                forceSlow = true;
            }
        }
        if (forceSlow) {
            final CopyImporter importer = new CopyImporter(
                    new DocumentSource(getContentResolver(), source), (label, value) -> {
                        if (value < 100) checkCancel();
                        // A negative copy value is passed on as -1 for an indeterminate bar; other
                        // values are scaled like the move path's.
                        progress(label, value < 0 ? -1 : value * 90 / 100);
                    });
            importer.copy(target);
        }
        // Unlike apply in status, commit returns whether the write succeeded. The same edit also
        // removes custom_content.
        final boolean published = getSharedPreferences("storage", MODE_PRIVATE).edit()
                .putBoolean("shared_content", true).remove("custom_content").commit();
        if (!published)
            throw new IOException("Files imported, but Android could not save the new location."
                    + " Select the same source folder to finish.");
        // Old copies are removed only after Storage.ready accepts the profile, and each only when
        // its marker exists: .complete for content and .origin for import.pending.
        if (Storage.ready(this, profile)) {
            progress("Finishing · removing the previous app copy…", 95);
            final File activeMarker = new File(new File(Storage.root(this), "content"),
                    ".complete");
            if (activeMarker.isFile()) Storage.delete(new File(Storage.root(this), "content"));
            final File pendingContent = new File(Storage.root(this), "import.pending");
            if (new File(pendingContent, ".origin").isFile()) Storage.delete(pendingContent);
            progress("Import complete. Game files are ready.", 100);
            return;
        }
        String requirement = "";
        // When check throws, its message is placed in front of the final advice; when it passes,
        // the advice is given without it.
        try { GameFolder.check(profile, Storage.content(this, profile)); }
        catch (IOException missing) { requirement = missing.getMessage() + "\n"; }
        throw new IOException("Import finished, but the game is still incomplete. "
                + requirement + "Select a folder that contains the full game.");
    }
}
