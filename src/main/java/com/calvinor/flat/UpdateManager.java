/*
 * Tracks one app update through checking, downloading, verifying and installing, and keeps the
 * current stage in an immutable Snapshot that listeners read after a main-thread callback. Public
 * entry points set a synchronized busy flag and hand work to a single background thread, so
 * checks, transfers and discards run one at a time; each job normally ends in finish, which clears
 * busy and publishes the result. Preferences hold the chosen candidate, the install session with
 * its token, any pending confirmation intent, and the check and postpone times, so the constructor
 * can rebuild state after a restart. Installer results come back as intents through installResult,
 * which accepts only the recorded session.
 */
package com.calvinor.flat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

final class UpdateManager {
  /**
   * One day in milliseconds, 24*60*60*1000 = 86,400,000. It spaces automatic checks and also sets
   * how long a postponed prompt stays hidden.
   */
  static final long CHECK_INTERVAL_MS = 24L * 60 * 60 * 1000;

  /**
   * Preference flag recording that automatic checks were already switched on once.
   */
  private static final String AUTOMATIC_DEFAULT_ON = "automatic_default_on";
  /**
   * Created lazily by get under the class lock.
   */
  private static UpdateManager instance;

  private final Context context;
  private final SharedPreferences preferences;
  private final File directory;
  /**
   * A single thread, so background jobs run in the order they are submitted and never overlap; the
   * constructor's file cleanup finishes before any later job starts.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Runs listener callbacks and the transfer's done runnable on the main thread.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  private final Set<Listener> listeners = new HashSet<>();
  /**
   * Always replaced whole, never changed in place; volatile so readers see the latest value
   * without taking the lock.
   */
  private volatile Snapshot state;
  /**
   * Polled by the download through isCanceled without the lock; set by pause and cleared when each
   * transfer starts.
   */
  private volatile boolean canceled;
  /**
   * Guarded by this. It is true from the moment a job is accepted until finish runs, or until the
   * install path clears it itself.
   */
  private boolean busy;
  /**
   * Elapsed-realtime of the last published download progress, used for throttling.
   */
  private long lastProgress;

  public static synchronized UpdateManager get(Context context) {
    // Holds the application context, so the singleton keeps no activity alive.
    if (instance == null) instance = new UpdateManager(context.getApplicationContext());
    return instance;
  }

  private UpdateManager(Context context) {
    this.context = context;
    preferences = context.getSharedPreferences("gdroid_updates", Context.MODE_PRIVATE);
    directory = new File(context.getFilesDir(), "updates");
    UpdateRelease.Candidate stored = null;
    String stale = "";
    try {
      String value = preferences.getString("candidate", "");
      // A decode failure falls to the catch below and leaves stored null, as if nothing had been
      // saved.
      if (!value.isEmpty()) stored = UpdateRelease.Candidate.decode(value);
      // A saved candidate that is not newer than this build no longer applies.
      if (stored != null && (!BuildConfig.UPDATE_ABI.equals(stored.abi)
          || !stored.newerThan(BuildConfig.VERSION_NAME))) {
        // When the saved tag equals the running version and a session was recorded, the idle
        // message reports that this version is installed.
        if (UpdateRelease.compareVersions(stored.tag, BuildConfig.VERSION_NAME) == 0
            && preferences.getInt("session", -1) >= 0) {
          stale = "GDroid " + stored.tag + " is installed.";
        }
        stored = null;
      }
    } catch (IOException | JSONException | IllegalArgumentException ignored) {}
    // Default state, derived from whichever download files exist on disk.
    state = resting(stored, stale);
    int sessionId = preferences.getInt("session", -1);
    // A recorded session is kept only if the candidate still applies and the installer still knows
    // the session; otherwise it is abandoned and every session key is cleared.
    if (sessionId >= 0) {
      PackageInstaller installer = context.getPackageManager().getPackageInstaller();
      if (stored == null || installer.getSessionInfo(sessionId) == null) {
        try { installer.abandonSession(sessionId); } catch (RuntimeException ignored) {}
        clearSession();
      } else {
        // An empty stored confirmation gives INSTALLING and a stored one gives CONFIRMATION, both
        // with downloaded set to the full size.
        state = new Snapshot(preferences.getString("confirmation", "").isEmpty()
            ? Phase.INSTALLING : Phase.CONFIRMATION, stored,
            "Installation pending. Continue or cancel to retry.", stored.size);
      }
    }
    // Runs once: the first construction forces automatic checks on and records that it did, so a
    // later user choice of off is kept.
    if (!preferences.getBoolean(AUTOMATIC_DEFAULT_ON, false)) {
      preferences.edit().putBoolean("automatic", true)
          .putBoolean(AUTOMATIC_DEFAULT_ON, true).apply();
    }
    // Drops an outdated or undecodable candidate, so later starts don't try to decode it again.
    if (stored == null) preferences.edit().remove("candidate").apply();
    UpdateRelease.Candidate current = stored;
    // Copies the candidate to an effectively final local for the lambda; cleanup keeps only this
    // candidate's apk and part files.
    worker.execute(() -> cleanFiles(current));
  }

  public interface Listener { void changed(); }

  public Snapshot snapshot() { return state; }
  public boolean automatic() { return preferences.getBoolean("automatic", true); }
  public synchronized boolean busy() { return busy; }
  public boolean installing() {
    return state.phase == Phase.INSTALLING || state.phase == Phase.CONFIRMATION;
  }
  public boolean isCanceled() { return canceled; }
  public synchronized void listen(Listener listener) { listeners.add(listener); }
  public synchronized void unlisten(Listener listener) { listeners.remove(listener); }

  public void setAutomatic(boolean value) {
    preferences.edit().putBoolean("automatic", value).apply();
    if (value) checkAutomatic();
  }

  /**
   * True only when a candidate exists and either the user asked (manual) or the phase is past the
   * passive IDLE, CHECKING and AVAILABLE states.
   */
  public static boolean announces(boolean manual, Snapshot snapshot) {
    if (snapshot.candidate == null) return false;
    return manual || (snapshot.phase != Phase.AVAILABLE && snapshot.phase != Phase.CHECKING
        && snapshot.phase != Phase.IDLE);
  }

  /**
   * Shows only in automatic mode for a candidate in AVAILABLE, PAUSED or READY, unless this same
   * tag was postponed less than a day ago. A clock set back (now < laterAt) shows it again.
   * Example: laterAt = 1,000 and now = 86,401,000 differ by exactly CHECK_INTERVAL_MS, so the
   * prompt shows.
   */
  public static boolean prompts(boolean automatic, Snapshot snapshot, String laterTag,
      long laterAt, long now) {
    if (!automatic || snapshot.candidate == null) return false;
    if (snapshot.phase != Phase.AVAILABLE && snapshot.phase != Phase.PAUSED
        && snapshot.phase != Phase.READY) return false;
    return !snapshot.candidate.tag.equals(laterTag) || now < laterAt
        || now - laterAt >= CHECK_INTERVAL_MS;
  }

  public boolean prompts() {
    return prompts(automatic(), state, preferences.getString("later_tag", ""),
        preferences.getLong("later_at", 0), System.currentTimeMillis());
  }

  /**
   * Leaves the snapshot unchanged, so it notifies listeners directly; prompts() then turns false
   * for this tag.
   */
  public void later() {
    UpdateRelease.Candidate candidate = state.candidate;
    if (candidate == null) return;
    preferences.edit().putString("later_tag", candidate.tag)
        .putLong("later_at", System.currentTimeMillis()).apply();
    notifyListeners();
  }

  public void checkAutomatic() {
    if (checkDue(automatic(), preferences.getLong("last_check", 0L), System.currentTimeMillis()))
      check();
  }

  /**
   * last == 0 means no check has run yet, and now < last covers a clock moved backwards. Example:
   * last = 5,000 and now = 86,404,999 is 1 ms short of a day, so no check is due.
   */
  public static boolean checkDue(boolean automatic, long last, long now) {
    return automatic && (last == 0 || now < last || now - last >= CHECK_INTERVAL_MS);
  }

  /**
   * Refused while another job runs or an install is pending. The check time is saved before the
   * request, so a failed check still waits a full interval before the next automatic attempt.
   */
  public synchronized void check() {
    if (busy || installing()) return;
    busy = true;
    UpdateRelease.Candidate current = state.candidate;
    preferences.edit().putLong("last_check", System.currentTimeMillis()).apply();
    publish(new Snapshot(Phase.CHECKING, current, "", state.downloaded));
    worker.execute(() -> {
      try {
        UpdateRelease.Candidate latest = new UpdateRelease(UpdateHttp.text(UpdateHttp.read(
            UpdateRelease.API, 1048576)))
            .select(BuildConfig.UPDATE_ABI, BuildConfig.VERSION_NAME);
        // A null selection means no newer build exists for this ABI.
        String message = latest == null ? "You are up to date." : "";
        // Suppresses a tag whose downloaded APK already proved not newer, so the same release
        // isn't offered again.
        if (latest != null && notNewerKey(latest.tag).equals(preferences.getString("not_newer", ""))) {
          message = "GDroid " + latest.tag + " on GitHub is not newer than this build.";
          latest = null;
        }
        // Uses commit rather than apply, so a failed write surfaces as an error instead of being
        // lost.
        if (!preferences.edit().putString("candidate",
            latest == null ? "" : latest.encode()).commit()) {
          throw new IOException("Cannot save update information.");
        }
        // Deletes files left by any other candidate before publishing.
        cleanFiles(latest);
        finish(resting(latest, message));
      } catch (Exception error) {
        // On failure the previous candidate is kept and the error becomes the message.
        finish(resting(current, readable(error)));
      }
    });
  }

  /**
   * A stored value must equal this exact string to suppress a tag.
   */
  private static String notNewerKey(String tag) {
    return tag + "@74";
  }

  /**
   * Returns false without scheduling when busy, installing or without a candidate. Otherwise done
   * is posted to the main thread once the job ends, whether it succeeds or fails. With install
   * set, the downloaded APK goes to the installer; without it, the APK is downloaded and verified.
   */
  public synchronized boolean transfer(boolean install, Runnable done) {
    if (busy || installing() || state.candidate == null) return false;
    UpdateRelease.Candidate candidate = state.candidate;
    busy = true;
    canceled = false;
    lastProgress = 0;
    publish(new Snapshot(install ? Phase.INSTALLING : Phase.DOWNLOADING, candidate, "", state.downloaded));
    worker.execute(() -> {
      try {
        if (install) {
          UpdateInstaller.install(context, this, UpdateDownload.apk(directory, candidate), candidate);
          // Clears busy directly instead of calling finish, so the state stays INSTALLING until
          // installResult publishes the session's outcome.
          synchronized (this) { busy = false; }
          notifyListeners();
        } else {
          File apk = UpdateDownload.downloadWithRetries(directory, candidate, UpdateHttp::open,
              this::isCanceled,
              (downloaded, verifying) -> progress(candidate, downloaded, verifying),
              Thread::sleep);
          try { UpdateInstaller.verify(context, apk, candidate); }
          catch (UpdateInstaller.NotNewer unchanged) {
            // Removes the APK so resting below reports no candidate rather than READY.
            UpdateDownload.remove(apk);
            // Committed so the next check suppresses this tag.
            preferences.edit().putString("not_newer", notNewerKey(candidate.tag))
                .remove("candidate").commit();
            finish(resting(null, unchanged.getMessage()));
            return;
          } catch (IOException error) {
            // Deletes the unverified file, so resting cannot report READY and a retry downloads it
            // again.
            UpdateDownload.remove(apk);
            throw error;
          }
          finish(new Snapshot(Phase.READY, candidate, "", candidate.size));
        }
      } catch (Exception error) {
        // A cancel during install gets a fixed message; a download failure or pause goes through
        // readable, and resting picks PAUSED when a part file remains.
        finish(resting(candidate, install && canceled
            ? "Installation canceled. Your current version is unchanged."
            : readable(error)));
      } finally {
        main.post(done);
      }
    });
    return true;
  }

  /**
   * Publishes at most once per 400 ms, but always lets through the verifying step and the final
   * byte count. Example: lastProgress 1,000, now 1,300 and downloaded below size is dropped.
   */
  private synchronized void progress(UpdateRelease.Candidate candidate, long downloaded,
      boolean verifying) {
    long now = SystemClock.elapsedRealtime();
    if (!verifying && downloaded != candidate.size && now - lastProgress < 400) return;
    lastProgress = now;
    publish(new Snapshot(verifying ? Phase.VERIFYING : Phase.DOWNLOADING, candidate, "", downloaded));
  }

  /**
   * Only sets the flag; the running job notices it through isCanceled.
   */
  public synchronized void pause() { canceled = true; }

  /**
   * Deletes both the part and the complete file, so the resulting state becomes AVAILABLE unless a
   * deletion fails.
   */
  public synchronized void discard() {
    if (busy || installing() || state.candidate == null) return;
    busy = true;
    UpdateRelease.Candidate candidate = state.candidate;
    worker.execute(() -> {
      try {
        UpdateDownload.remove(UpdateDownload.part(directory, candidate));
        UpdateDownload.remove(UpdateDownload.apk(directory, candidate));
        finish(resting(candidate, "Download removed."));
      } catch (IOException error) {
        finish(resting(candidate, readable(error)));
      }
    });
  }

  public synchronized String recordSession(int id) throws IOException {
    // A fresh random token for each session ties the installer's result intent to this session
    // alone.
    String token = UUID.randomUUID().toString();
    // Clears any earlier confirmation and uses commit, so a failed write stops the install before
    // the session proceeds.
    if (!preferences.edit().putInt("session", id).putString("session_token", token)
        .remove("confirmation").commit()) {
      throw new IOException("Cannot save the installation session.");
    }
    return token;
  }

  public synchronized void clearSession() {
    preferences.edit().remove("session").remove("session_token").remove("confirmation").commit();
  }

  public synchronized void installResult(Intent intent) {
    int id = preferences.getInt("session", -1);
    String token = preferences.getString("session_token", "");
    // Only accept results for the recorded session carrying its token.
    Uri expected = Uri.parse("gdroid-update://install/" + id + "/" + token);
    // Any mismatch in id, token, action, data URI or session extra makes the intent be ignored
    // without a state change.
    if (id < 0 || token.isEmpty() || !UpdateInstaller.ACTION.equals(intent.getAction())
        || !expected.equals(intent.getData())
        || intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) != id) return;
    // A missing status counts as failure.
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
        PackageInstaller.STATUS_FAILURE);
    // The session stays open; the confirmation intent is stored as a URI string so it survives a
    // restart and confirmation() can rebuild it.
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      // With no intent to show the user, the session is abandoned.
      if (confirmation == null) { cancelInstallation(); return; }
      preferences.edit().putString("confirmation", confirmation.toUri(Intent.URI_INTENT_SCHEME))
          .commit();
      publish(new Snapshot(Phase.CONFIRMATION, state.candidate, "", state.downloaded));
      return;
    }
    // Every final status ends the session.
    clearSession();
    finish(resting(state.candidate, status == PackageInstaller.STATUS_SUCCESS
        ? "Update installed. Reopen GDroid."
        : status == PackageInstaller.STATUS_FAILURE_ABORTED
        ? "Installation canceled. Your current version is unchanged."
        : "Installation failed. Your current version is unchanged. "
        + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)));
  }

  /**
   * A missing confirmation and an unparseable one both surface as IOException.
   */
  public synchronized Intent confirmation() throws IOException {
    try {
      String uri = preferences.getString("confirmation", "");
      if (uri.isEmpty()) throw new IOException("No installation confirmation is pending.");
      return Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
    } catch (URISyntaxException error) {
      throw new IOException("The installation must be canceled and retried.", error);
    }
  }

  /**
   * While a job runs, this only requests cancellation, and the job's own error path reports the
   * result. Otherwise it abandons the recorded session and returns to a resting state, even if the
   * installer call throws.
   */
  public synchronized void cancelInstallation() {
    if (busy) { pause(); return; }
    int id = preferences.getInt("session", -1);
    try {
      if (id >= 0) context.getPackageManager().getPackageInstaller().abandonSession(id);
      clearSession();
      finish(resting(state.candidate, "Installation canceled."));
    } catch (RuntimeException error) {
      clearSession();
      finish(resting(state.candidate, "Installation canceled."));
    }
  }

  /**
   * Replaces only the message and keeps phase, candidate and byte count.
   */
  public synchronized void message(String value) {
    publish(new Snapshot(state.phase, state.candidate, value, state.downloaded));
  }

  /**
   * A complete APK gives READY, a non-empty part file gives PAUSED, and otherwise AVAILABLE;
   * downloaded is the length of whichever file exists. File.length returns 0 for a missing file,
   * and a null candidate gives IDLE with 0.
   */
  private Snapshot resting(UpdateRelease.Candidate candidate, String message) {
    if (candidate == null) return new Snapshot(Phase.IDLE, null, message, 0);
    File apk = UpdateDownload.apk(directory, candidate);
    long partial = UpdateDownload.part(directory, candidate).length();
    return new Snapshot(apk.isFile() ? Phase.READY : partial > 0 ? Phase.PAUSED : Phase.AVAILABLE,
        candidate, message, apk.isFile() ? apk.length() : partial);
  }

  private void cleanFiles(UpdateRelease.Candidate current) {
    // listFiles returns null when the directory doesn't exist; subdirectories are never deleted.
    File[] entries = directory.listFiles();
    if (entries == null) return;
    for (File entry : entries) {
      if (current != null && (entry.equals(UpdateDownload.apk(directory, current))
          || entry.equals(UpdateDownload.part(directory, current)))) continue;
      if (entry.isFile()) entry.delete();
    }
  }

  /**
   * Clears busy and publishes under one lock, so a new job cannot start before the final state is
   * set.
   */
  private synchronized void finish(Snapshot snapshot) {
    busy = false;
    publish(snapshot);
  }

  private synchronized void publish(Snapshot snapshot) {
    state = snapshot;
    notifyListeners();
  }

  /**
   * Copies the listeners under the lock and calls them outside it on the main thread, so a
   * callback may listen or unlisten safely. Listeners read the state through snapshot().
   */
  private void notifyListeners() {
    main.post(() -> {
      Listener[] snapshot;
      synchronized (this) { snapshot = listeners.toArray(new Listener[0]); }
      for (Listener listener : snapshot) listener.changed();
    });
  }

  /**
   * Maps two network errors to fixed advice; any other error shows its own message, or a generic
   * text when that is null or empty.
   */
  public static String readable(Exception error) {
    if (error instanceof UnknownHostException)
      return "Cannot reach GitHub. Check your internet connection and try again.";
    if (error instanceof SocketTimeoutException)
      return "The connection timed out. Retry to resume the download.";
    String message = error.getMessage();
    return message == null || message.isEmpty()
        ? "The update could not be completed. Please try again." : message;
  }

  public enum Phase { IDLE, CHECKING, AVAILABLE, DOWNLOADING, VERIFYING, PAUSED, READY,
      INSTALLING, CONFIRMATION }

  /**
   * Immutable; downloaded is the byte count shown for the current phase.
   */
  public static final class Snapshot {
    final Phase phase;
    final UpdateRelease.Candidate candidate;
    final String message;
    final long downloaded;

    public Snapshot(Phase phase, UpdateRelease.Candidate candidate, String message, long downloaded) {
      this.phase = phase;
      this.candidate = candidate;
      this.message = message;
      this.downloaded = downloaded;
    }
  }
}
