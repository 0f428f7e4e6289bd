/*
 * Runs one Steam job at a time as a foreground service on a worker thread: either an account-only
 * sign-in that stores a refresh token, or a download of game or Workshop content into a
 * per-request staging tree followed by installation. Static methods let the UI drive the running
 * instance through `instance` and read its live status. Request identity, state and progress are
 * kept in private preferences so an interrupted job can be resumed. Credentials pass from start or
 * signIn to onStartCommand through a static slot while `starting` is set, and the worker's finally
 * block always tears the service down.
 */
package com.calvinor.flat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesPublishedfileSteamclient;
import in.dragonbra.javasteam.steam.authentication.AuthPollResult;
import in.dragonbra.javasteam.steam.authentication.IAuthenticator;
import in.dragonbra.javasteam.steam.handlers.steamuser.LogOnDetails;
import in.dragonbra.javasteam.types.SteamID;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

public final class SteamDownloadService extends Service {
    /**
     * One id for startForeground and every later notify call, so each progress update replaces the
     * same notification.
     */
    private static final int NOTIFICATION = 4202;
    private static final String CHANNEL = "steam_downloads";
    /**
     * Keys kept here: token, profile, workshop, language, state, message, completed and total.
     */
    static final String PREFS = "steam_download_v1";
    /**
     * Staging folder name under the storage root; it holds one subdirectory per request token.
     */
    static final String STAGING_DIR = ".steam-downloads";
    /** How long a Workshop review waits for the user's choice before it is parked. */
    private static final long REVIEW_WAIT_MINUTES = 15L;
    /**
     * Set in onCreate and cleared when a job ends or the service stops; static readers copy it
     * into a local first so a concurrent clear cannot null it between their checks.
     */
    private static volatile SteamDownloadService instance;
    /**
     * True from start or signIn until onStartCommand takes the credentials, so active() reports
     * busy before onCreate has set instance.
     */
    private static volatile boolean starting;
    /**
     * Set while discard's background thread runs; start and signIn refuse to begin until it is
     * cleared.
     */
    private static volatile boolean discarding;
    /**
     * Outcome of the last sign-in, shown by signInMessage when no sign-in service is running.
     */
    private static volatile String accountMessage = "";
    /**
     * Handoff slot written by the synchronized start or signIn and taken, then nulled, by
     * onStartCommand under the same class lock.
     */
    private static Credentials credentials;

    /**
     * Chosen from the intent action "sign_in"; it switches the worker, the notification title, the
     * action label and where signInMessage reads from.
     */
    private boolean accountOnly;
    /**
     * Byte counts behind the notification bar; persist writes them with each state so status
     * survives the service.
     */
    private volatile long completed;
    private volatile long total;
    private volatile WorkshopQueue.Entry currentItem;
    /**
     * Future that a Steam Guard prompt waits on; submitCode completes it and pause cancels it.
     */
    private volatile CompletableFuture<String> guard;
    /**
     * Set by beginInstall and not reset inside this service; canPause and pause both refuse while
     * it is true.
     */
    private volatile boolean installing;
    private volatile int itemIndex;
    private volatile int itemCount;
    private volatile long itemDone;
    private volatile long itemTotal;
    /**
     * True only while a single Workshop item is written into the content folder; pause then only
     * raises pauseRequested.
     */
    private volatile boolean itemInstalling;
    /**
     * elapsedRealtime of the last notify, used by update's 500 ms throttle.
     */
    private long lastNotification;
    private volatile WorkshopQueue liveQueue;
    /**
     * Reset for each job; Workshop steps check it, and the worker's catch uses it to record paused
     * instead of error.
     */
    private volatile boolean pauseRequested;
    /**
     * Non-null only while workshop() waits in review; choose completes it and pause cancels it.
     */
    private volatile CompletableFuture<Boolean> selection;
    private volatile SteamSession session;
    private PowerManager.WakeLock wakeLock;
    /**
     * Non-null once a job is launched; a later start intent then only refreshes the foreground
     * notification.
     */
    private volatile Thread worker;
    private volatile String challenge = "";
    private volatile String message = "Starting Steam download\u2026";

    public static boolean anonymousWorkshop(GameContentProfile profile, String workshopId) {
        // Only Garry's Mod Workshop requests qualify; for example GARRYSMOD with workshop "123"
        // gives true, while an empty id (a full game download) gives false.
        return profile == GameContentProfile.GARRYSMOD && !workshopId.isEmpty();
    }

    /** Saved device sign-in carrying no password, or blank credentials for an anonymous start. */
    public static Credentials savedOrAnonymous(Context context) {
        try {
            LogOnDetails saved = SteamIdentityProvider.savedIdentity(context);
            if (saved != null) {
                // Only the user name is used from here on; the result has remember set and an
                // empty password, so authenticate falls back to the stored refresh token for that
                // name.
                saved.setAccessToken(null);
                return new Credentials(saved.getUsername(), "", true);
            }
        } catch (Exception ignored) {}
        return new Credentials("", "", false);
    }

    public static File queueFile(Context context) {
        // Resolved from the application context so every caller gets the same private path.
        return new File(context.getApplicationContext().getFilesDir(), "workshop-queue.json");
    }

    /** The Workshop queue currently being planned or run, if any. */
    public static WorkshopQueue liveQueue() {
        SteamDownloadService service = instance;
        return service == null ? null : service.liveQueue;
    }

    /** The persisted Workshop queue for this install's saved request, if one exists. */
    public static WorkshopQueue savedQueue(Context context) {
        String token = prefs(context).getString("token", "");
        // A queue exists only for a saved Workshop request; the request token is passed to load
        // along with the file.
        if (token.isEmpty() || prefs(context).getString("workshop", "").isEmpty()) return null;
        return WorkshopQueue.load(queueFile(context), token);
    }

    /** True while a Workshop batch is live, or saved and ready to resume or review. */
    public static boolean hasQueue(Context context) {
        // Unlike savedQueue, this checks only that the file exists, not that it loads for the
        // current token.
        return liveQueue() != null || (!prefs(context).getString("token", "").isEmpty()
                && !prefs(context).getString("workshop", "").isEmpty()
                && queueFile(context).isFile());
    }

    /** True while a Workshop batch waits for the user to choose what to download. */
    public static boolean awaitingSelection() {
        SteamDownloadService service = instance;
        // isDone excludes a review that was already answered, timed out or cancelled.
        return service != null && service.selection != null && !service.selection.isDone();
    }

    /** Answer the open review: true downloads the (planned) selection, false cancels the batch. */
    public static boolean choose(boolean proceed) {
        SteamDownloadService service = instance;
        CompletableFuture<Boolean> selection = service == null ? null : service.selection;
        // complete returns false when the future is already done or cancelled, so a second or late
        // answer reports false.
        return selection != null && selection.complete(proceed);
    }

    /** Live bytes for the item currently downloading, as {index, count, done, total}, or null when idle. */
    public static long[] itemProgress() {
        SteamDownloadService service = instance;
        if (service == null || service.currentItem == null) return null;
        // Each field is read separately, so the four values can come from slightly different
        // progress callbacks.
        return new long[]{service.itemIndex, service.itemCount, service.itemDone, service.itemTotal};
    }

    /** The item currently downloading, or null when no item is active. */
    public static WorkshopQueue.Entry currentItem() {
        SteamDownloadService service = instance;
        return service == null ? null : service.currentItem;
    }

    /** The global store-compressed addon preference. */
    public static boolean packedAddons(Context context) {
        return WorkshopInstallSettings.packed(context.getFilesDir());
    }

    /** Stores the preference; the UI reverts its toggle if this returns false. */
    public static boolean setPackedAddons(Context context, boolean packed) {
        try {
            WorkshopInstallSettings.setPacked(context.getFilesDir(), packed);
            return true;
        } catch (IOException error) {
            Log.w("Workshop", "Could not save addon installation setting", error);
            return false;
        }
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    public static File staging(Context context, String token) throws IOException {
        // Only 36 characters of lowercase hex and dashes pass, the shape of the UUID string
        // start() saves, so the token is always one plain path segment.
        if (!token.matches("[a-f0-9-]{36}")) throw new IOException("Invalid saved download request");
        // Shared content storage when in use, else the app's own storage root;
        // removeAbandonedStaging makes the same choice.
        File root = Storage.usesSharedContent(context) ? Storage.sharedRoot() : Storage.root(context);
        return SteamFiles.inside(new File(root, STAGING_DIR), token);
    }

    public static boolean active() {
        // Covers both the gap before onCreate runs and the whole life of a running service.
        return starting || instance != null;
    }

    /** True while a discarded request's staging is still being removed. */
    public static boolean discarding() {
        return discarding;
    }

    /** True while this service is running an account-only sign-in rather than a download. */
    public static boolean signingIn() {
        SteamDownloadService service = instance;
        return service != null && service.accountOnly;
    }

    /** Live sign-in status while a sign-in service runs, else the last completed outcome. */
    public static String signInMessage() {
        SteamDownloadService service = instance;
        // With no sign-in running, the last saved outcome is shown instead of the live text.
        if (service == null || !service.accountOnly) return accountMessage;
        return service.message;
    }

    /** Clears a shown sign-in outcome once it has been displayed. */
    public static void clearSignInMessage() {
        accountMessage = "";
    }

    /** Starts an account-only sign-in that saves the Steam refresh token without downloading. */
    public static synchronized void signIn(Context context, Credentials request) throws Exception {
        // Checks run before any state changes, so a refused request leaves the statics untouched.
        if (active()) throw new IOException("A Steam request is already running");
        if (discarding()) throw new IOException("The previous download is still being removed");
        if (request.username.isEmpty()) {
            throw new IOException("Enter your Steam account name");
        }
        // Account-only sign-in only matters if its token is kept, so remember is required.
        if (!request.remember) {
            throw new IOException("Enable Remember Steam sign-in on this device to join servers.");
        }
        // A blank password is accepted only when a refresh token is already stored for this
        // account name.
        if (request.password.isEmpty()
                && new SteamCredentialStore(context).token(request.username) == null) {
            throw new IOException("Enter your Steam password to sign in");
        }
        credentials = request;
        starting = true;
        accountMessage = "Connecting to Steam…";
        try {
            // The intent action selects the sign-in worker in onStartCommand.
            context.startForegroundService(new Intent(context, SteamDownloadService.class)
                    .setAction("sign_in"));
        } catch (RuntimeException error) {
            // Roll back so active() does not stay true and a stale credentials object is not
            // picked up later.
            starting = false;
            credentials = null;
            accountMessage = "";
            throw error;
        }
    }

    /** Deletes every private-staging request tree except the one named by keepToken. */
    private static void removeAbandonedStaging(Context context, String keepToken) {
        try {
            File storage = Storage.usesSharedContent(context) ? Storage.sharedRoot() : null;
            File root = storage == null ? Storage.root(context) : storage;
            File[] requests = new File(root, STAGING_DIR).listFiles();
            // listFiles gives null when the staging folder is missing or unreadable, so there is
            // nothing to remove.
            if (requests == null) return;
            for (File request : requests) {
                if (!request.getName().equals(keepToken)) {
                    try {
                        SteamFiles.deleteTree(request);
                    } catch (IOException ignored) {
                        // Best effort; a tree that cannot be removed now is retried on a later run.
                    }
                }
            }
        } catch (IOException ignored) {
            // Staging cleanup is best effort.
        }
    }

    /**
     * Removes the saved request and its staging on a background thread, then reports the error
     * message (or null on success) on the main thread.
     */
    public static void discard(Context context, Consumer<String> completed) {
        // Checked and set under the class lock that start and signIn also hold, so a discard and a
        // new request cannot both begin.
        synchronized (SteamDownloadService.class) {
            if (active() || discarding) return;
            discarding = true;
        }
        // The background thread keeps only the application context, not the caller's.
        Context application = context.getApplicationContext();
        String token = prefs(application).getString("token", "");
        new Thread(() -> {
            String failure = null;
            try {
                if (!token.isEmpty()) {
                    File root = staging(application, token);
                    // Let the install bridge drop its hold on the payload before the tree is deleted.
                    SteamInstallBridge.abandon(application, SteamFiles.inside(root, "payload"));
                    SteamFiles.deleteTree(root);
                }
                // An empty keep token removes every remaining request tree.
                removeAbandonedStaging(application, "");
                WorkshopQueue.delete(queueFile(application));
                // commit is synchronous, so a failed clear can be reported rather than lost.
                if (!prefs(application).edit().clear().commit()) {
                    throw new IOException("Could not clear saved download request");
                }
            } catch (Throwable error) {
                // Catching Throwable also reports runtime errors; a message-less error gets a
                // fixed text.
                failure = error.getMessage() != null
                        ? error.getMessage()
                        : "Could not remove download staging.";
            } finally {
                // Cleared before the callback is posted, so the callback may already start a new
                // request.
                discarding = false;
            }
            String result = failure;
            // The callback always runs on the main thread, with null meaning success.
            new Handler(Looper.getMainLooper()).post(() -> completed.accept(result));
        }, "Steam staging cleanup").start();
    }

    public static boolean activationPending(Context context) {
        return SteamInstallBridge.pending(context);
    }

    public static String challenge() {
        return instance == null ? "" : instance.challenge;
    }

    /** Pausing is refused while downloaded content is being installed. */
    public static boolean canPause() {
        // Requires a live instance, so nothing can be paused while the service is still only
        // starting.
        return active() && instance != null && !instance.installing;
    }

    public static void submitCode(String code) {
        SteamDownloadService service = instance;
        if (service != null && service.guard != null && !code.trim().isEmpty()) {
            // Trimmed and upper-cased with Locale.ROOT, so " ab12c " becomes "AB12C"; completing
            // guard resumes the login waiting in code(), and the prompt is cleared.
            service.guard.complete(code.trim().toUpperCase(Locale.ROOT));
            service.challenge = "";
        }
    }

    public static String status(Context context) {
        // The live message wins only while a job is actually running; otherwise the persisted
        // state decides.
        if (instance != null && active()) return instance.message;
        String state = prefs(context).getString("state", "idle");
        // A running or installing state with no service means the process stopped mid-job.
        if (state.equals("running") || state.equals("installing")) return "Download interrupted. Resume to continue.";
        if (state.equals("review")) {
            return "Workshop collection ready to review. Open the review screen to choose what to download.";
        }
        return prefs(context).getString("message", "Sign in with the Steam account that owns the game.");
    }

    public static long completed(Context context) {
        // Live counters while running, else the values persist last wrote; total() follows the
        // same rule.
        return active() && instance != null ? instance.completed : prefs(context).getLong("completed", 0);
    }

    public static long total(Context context) {
        return active() && instance != null ? instance.total : prefs(context).getLong("total", 0);
    }

    /**
     * Validates the request, saves or reuses its identity in preferences, then hands the
     * credentials to the service. With resume true, the saved request is used as is and the
     * arguments for profile, workshop and language are ignored for the comparison. Throws before
     * changing any state when another job runs, cleanup is in progress, storage access is missing,
     * the profile is unknown, or an earlier activation is still pending.
     */
    public static synchronized void start(Context context, String profileId, String workshopId,
                                          String language, Credentials request, boolean resume) throws Exception {
        if (active()) throw new IOException("A Steam download is already running");
        if (discarding) throw new IOException("The previous download is still being removed");
        if (!LocalFolder.hasAccess(context)) throw new IOException("Grant storage access before downloading");
        if (GameContentProfile.forId(profileId) == null) throw new IOException("Unknown game profile");
        if (!resume && activationPending(context)) throw new IOException("Resume the previous Steam activation first");
        SharedPreferences values = prefs(context);
        if (resume && values.getString("token", "").isEmpty()) throw new IOException("There is no download to resume");
        if (!resume) {
            // Validates the Workshop id; throws on a malformed one.
            if (!workshopId.isEmpty()) SteamFiles.workshopId(workshopId);
            // A new request replaces the saved one when nothing is saved, the last one completed,
            // or profile, workshop or language differ; for example the same profile and item with
            // language "german" against a saved "english" gets a fresh token, while an identical
            // request keeps its token and staging.
            boolean changed = values.getString("token", "").isEmpty()
                    || "complete".equals(values.getString("state", ""))
                    || !profileId.equals(values.getString("profile", ""))
                    || !workshopId.equals(values.getString("workshop", ""))
                    || !language.equals(values.getString("language", ""));
            if (changed) {
                // The old queue belongs to the replaced request, so it is removed with it.
                WorkshopQueue.delete(queueFile(context));
                // clear() drops the old state and progress before the new identity is written.
                if (!values.edit().clear().putString("profile", profileId).putString("workshop", workshopId)
                        .putString("language", language).putString("token", UUID.randomUUID().toString())
                        .putString("state", "paused").commit()) {
                    throw new IOException("Could not save Steam download request");
                }
            }
        }
        credentials = request;
        starting = true;
        accountMessage = "";
        try {
            // No action, so onStartCommand starts the download worker.
            context.startForegroundService(new Intent(context, SteamDownloadService.class));
        } catch (RuntimeException error) {
            // Roll back so active() does not stay true after a failed start.
            starting = false;
            credentials = null;
            throw error;
        }
    }

    /** Returns the queued request to a visible paused state instead of discarding progress. */
    public static void pause() {
        SteamDownloadService service = instance;
        if (service == null) return;
        // Locks the instance, the same monitor the Workshop install step holds while it checks
        // pauseRequested and sets itemInstalling, so one of the two always sees the other's flag.
        synchronized (service) {
            if (service.installing) return;
            service.pauseRequested = true;
            // An item being installed is left to finish; the worker stops before the next one.
            if (service.itemInstalling) return;
            Thread worker = service.worker;
            // The interrupt wakes the worker from blocking waits.
            if (worker != null) worker.interrupt();
            // Cancelling guard fails a pending Steam Guard prompt; cancelling selection makes
            // workshop() throw InterruptedException.
            if (service.guard != null) service.guard.cancel(true);
            if (service.selection != null) service.selection.cancel(true);
            SteamSession session = service.session;
            if (session != null) {
                // Cancel in-flight HTTP calls so blocked downloads notice the pause.
                session.http.dispatcher().cancelAll();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published here so static readers see this instance while onStartCommand is still
        // starting the job.
        instance = this;
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "Steam downloads", NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Pause intent sent by the notification's action button.
        if (intent != null && "pause".equals(intent.getAction())) {
            // With no worker, the pause intent started the service itself, so it is stopped at
            // once.
            if (worker == null) {
                instance = null;
                stopSelf();
            } else pause();
            return START_NOT_STICKY;
        }
        // Called before any early return because a service started with startForegroundService
        // must enter the foreground promptly.
        startForeground(NOTIFICATION, notification());
        if (worker != null) return START_NOT_STICKY;
        Credentials request;
        // Take over the credentials handed in by start() or signIn().
        synchronized (SteamDownloadService.class) {
            request = credentials;
            credentials = null;
        }
        // No handed-over credentials, such as a start not made through start() or signIn(): clear
        // the flags and stop without running anything.
        if (request == null) {
            starting = false;
            instance = null;
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        pauseRequested = false;
        // Any intent without the "sign_in" action runs a download.
        accountOnly = intent != null && "sign_in".equals(intent.getAction());
        if (accountOnly) message = "Connecting to Steam…";
        worker = new Thread(accountOnly ? () -> runSignIn(request) : () -> runDownload(request),
                accountOnly ? "Steam sign-in" : "Steam download");
        // Cleared only after worker is assigned, so active() stays true throughout the handoff.
        starting = false;
        worker.start();
        return START_NOT_STICKY;
    }

    /**
     * Logs in with the entered password, or the stored refresh token when the password is blank,
     * answering Steam Guard prompts through code(). After login it saves or clears the token
     * according to remember; when remembered, it also records the Steam id and runs profile sync.
     * Throws IOException when neither a password nor a stored token is available.
     */
    private void authenticate(SteamSession session, Credentials request) throws Exception {
        SteamCredentialStore store = new SteamCredentialStore(this);
        // The stored refresh token is used only when no password was entered.
        String token = request.password.isEmpty() ? store.token(request.username) : null;
        if ((token == null || token.isEmpty()) && request.password.isEmpty()) {
            throw new IOException("Enter your Steam password to sign in");
        }
        IAuthenticator authenticator = new IAuthenticator() {
            @Override
            public CompletableFuture<String> getDeviceCode(boolean previousCodeWasIncorrect) {
                // The returned future is guard, so the login waits until submitCode completes it
                // or pause cancels it.
                return code(previousCodeWasIncorrect
                        ? "Incorrect code. Enter a new Steam Guard code."
                        : "Approve in the Steam mobile app, or enter its Steam Guard code here.");
            }

            @Override
            public CompletableFuture<String> getEmailCode(String email, boolean previousCodeWasIncorrect) {
                return code(previousCodeWasIncorrect
                        ? "Incorrect code. Enter the latest emailed Steam Guard code."
                        : "Enter the Steam Guard code sent to your email.");
            }

            @Override
            public CompletableFuture<Boolean> acceptDeviceConfirmation() {
                // Returns an already completed false result, so this callback never waits on the
                // user.
                return CompletableFuture.completedFuture(false);
            }
        };
        AuthPollResult result;
        try {
            // Login status texts go to update with zero progress, which shows an indeterminate
            // bar.
            result = session.login(request.username, request.password, token, request.remember,
                    authenticator, text -> update(text, 0, 0));
        } finally {
            // The password is not kept once the login attempt is over.
            request.password = "";
        }
        // With remember set the refresh token is saved under the account name Steam returned;
        // without it any stored token is cleared.
        if (request.remember && result != null) store.save(result.getAccountName(), result.getRefreshToken());
        else if (!request.remember) store.clear();
        if (!request.remember) return;
        String displayName = result != null ? result.getAccountName() : request.username;
        // May be null, in which case no Steam id is recorded.
        SteamID authenticated = session.client.getSteamID();
        if (authenticated != null) {
            PlayerProfile.rememberSteamId(this, displayName, authenticated.convertToUInt64());
        }
        if (accountOnly) {
            update("Reading your Steam profile…", 0, 0);
        }
        SteamProfileSync.afterSignIn(this, session, displayName, accountOnly);
    }

    /** Account-only lifecycle: authenticate and save the grant without downloading anything. */
    private void runSignIn(Credentials request) {
        try {
            wakeLock = getSystemService(PowerManager.class)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GDroid:SteamSignIn");
            // The five-minute timeout releases the lock even if this thread never reaches its
            // finally block.
            wakeLock.acquire(5 * 60_000L);
            SteamRuntime.prepare(this);
            // try-with-resources closes the session on every exit path.
            try (SteamSession steam = new SteamSession()) {
                session = steam;
                authenticate(steam, request);
            }
            accountMessage = "Steam sign-in saved. You can now join servers.";
        } catch (Exception failure) {
            // A requested pause reads as cancelled; IOException messages, such as authenticate's,
            // are shown as written; anything else gets a generic text.
            accountMessage = pauseRequested ? "Steam sign-in cancelled."
                    : failure instanceof IOException ? failure.getMessage()
                    : "Steam sign-in failed. Check your account and try again.";
        } finally {
            request.password = "";
            challenge = "";
            session = null;
            PowerManager.WakeLock wake = wakeLock;
            if (wake != null && wake.isHeld()) wake.release();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            // Cleared last so active() stays true until teardown has finished.
            instance = null;
        }
    }

    /**
     * Runs one saved download request while holding the storage lock, resuming a pending install
     * when there is one, else logging in and fetching either game content or a Workshop batch.
     * Success persists "complete" and deletes staging; any failure persists "paused" or "error";
     * the finally block always stops the service.
     */
    private void runDownload(Credentials request) {
        SharedPreferences values = prefs(this);
        try {
            String profileId = values.getString("profile", "");
            GameContentProfile profile = GameContentProfile.require(profileId);
            String token = values.getString("token", "");
            // Same shape check as staging(), made before the storage lock is taken.
            if (!token.matches("[a-f0-9-]{36}")) throw new IOException("Invalid saved download request");
            List<String> deferred = Collections.emptyList();
            try (Storage.Lease ignored = Storage.lock(this)) {
                // A long download may run for hours; the limit only bounds a leaked lock.
                wakeLock = getSystemService(PowerManager.class)
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GDroid:SteamDownload");
                wakeLock.acquire(6 * 60 * 60_000L);
                File root = staging(this, token);
                GameMedia.hide(root);
                File payload = SteamFiles.inside(root, "payload");
                String done = null;
                // An install left pending by an earlier run is finished from the existing payload,
                // with no login or download.
                if (SteamInstallBridge.pending(this)) {
                    beginInstall("Recovering Steam installation…");
                    SteamInstallBridge.install(this, payload, profileId, token);
                } else {
                    // Every staging tree except this request's own is removed.
                    removeAbandonedStaging(this, token);
                    persist("running", "Connecting to Steam…");
                    SteamRuntime.prepare(this);
                    try (SteamSession steam = new SteamSession()) {
                        session = steam;
                        // Anonymous only when the sign-in form was blank and the request is Workshop content.
                        boolean anonymous = request.anonymous()
                                && anonymousWorkshop(profile, values.getString("workshop", ""));
                        if (anonymous) {
                            update("Connecting to Steam…", 0, 0);
                            steam.anonymous();
                        } else {
                            authenticate(steam, request);
                        }
                        SteamDownloads downloads = new SteamDownloads(steam, this::update);
                        String workshop = values.getString("workshop", "");
                        if (!workshop.isEmpty()) {
                            // A non-null result is the Workshop summary text used as the
                            // completion message.
                            done = workshop(steam, profile, token, SteamFiles.workshopId(workshop), root, anonymous);
                            // No result: the review was parked or cancelled and recorded its own state.
                            if (done == null) return;
                        } else {
                            File common = Storage.sharedCommonRoot();
                            // Garry's Mod goes to shared content storage when it is in use; other
                            // games go to the common root.
                            File target = profile == GameContentProfile.GARRYSMOD
                                    && Storage.usesSharedContent(this) ? Storage.sharedRoot() : common;
                            // The returned names are reported in the completion message as kept
                            // existing.
                            deferred = downloads.game(profile, values.getString("language", "english"),
                                    payload, target);
                            beginInstall("Installing verified Steam content…");
                            SteamInstallBridge.install(this, payload, profileId, token);
                        }
                    } finally {
                        session = null;
                    }
                }
                // For example, a game download with deferred ["cfg"] ends with " Kept existing:
                // cfg."
                persist("complete", done == null
                        ? "Download installed. Return to the launcher to play, or open Mods to manage Workshop content."
                                + (deferred.isEmpty() ? "" : " Kept existing: " + String.join(", ", deferred) + ".")
                        : done);
                try {
                    // Deleted only after "complete" is persisted, so a failed delete does not undo
                    // the result.
                    SteamFiles.deleteTree(root);
                } catch (IOException ignoredCleanup) {
                    // Leftover staging is removed on a later run.
                }
            }
        } catch (Throwable error) {
            // Read before any cleanup so a pause is not reported as an error.
            boolean paused = pauseRequested;
            // Clear a pause interrupt so it cannot abort the cleanup below.
            Thread.interrupted();
            // A CancellationException gets a retry hint; other errors show their own message, or
            // "Download error" when there is none.
            persist(paused ? "paused" : "error", paused
                    ? "Download paused. Select Resume to continue."
                    : error instanceof CancellationException ? "Steam stopped responding or disconnected. Resume to retry."
                    : error.getMessage() != null ? error.getMessage() : "Download error");
        } finally {
            request.password = "";
            PowerManager.WakeLock wake = wakeLock;
            if (wake != null && wake.isHeld()) wake.release();
            // Clearing the queue fields returns liveQueue(), currentItem() and itemProgress() to
            // their idle answers.
            selection = null;
            currentItem = null;
            liveQueue = null;
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            instance = null;
        }
    }

    /**
     * Loads the saved plan or resolves a new one, holds a collection for review when its phase is
     * REVIEW, then runs the queue with steps that install, keep or clean each item. Returns a
     * summary message, or null when the review was parked or cancelled, in which case it has
     * already recorded its state.
     */
    private String workshop(SteamSession steam, GameContentProfile profile, String token, long workshopId,
                            File root, boolean anonymous) throws Exception {
        File queueFile = queueFile(this);
        File content = Storage.content(this, profile);
        File custom = SteamFiles.inside(content, profile.gameDir + "/custom");
        boolean gmod = profile == GameContentProfile.GARRYSMOD;
        // Batch bytes {done, total} before the current item; item progress is added on top.
        long[] base = new long[2];
        WorkshopQueue.ItemProgress progress = new WorkshopQueue.ItemProgress();
        SteamDownloads downloads = new SteamDownloads(steam, (text, done, size) -> {
            WorkshopQueue.Entry item = currentItem;
            // The delta since the item started is added to base, so the bar counts the whole
            // batch.
            long delta = progress.update(done, size);
            itemDone = progress.done;
            itemTotal = progress.total;
            update(item != null ? "Workshop " + itemIndex + "/" + itemCount + ": " + text : text,
                    base[0] + delta, base[1]);
        }).keepPacked(packedAddons(this));
        // A saved plan for this token is reused, so a resumed batch keeps its selection and
        // progress.
        WorkshopQueue queue = WorkshopQueue.load(queueFile, token);
        if (queue == null) {
            update("Reading Workshop details…", 0, 0);
            queue = downloads.resolve(profile, workshopId, token,
                    count -> update("Reading Workshop collection: " + count + " items…", 0, 0));
            // The plan is marked against the addons already present, so MISSING selects only
            // absent or changed ones.
            queue.annotate(gmod ? GmodAddons.installed(content) : SteamWorkshopInstall.installed(custom));
            queue.select(WorkshopQueue.Mode.MISSING);
            WorkshopQueue.Summary summary = queue.summary();
            // Nothing selectable among the direct addons: include linked items as well.
            if (summary.addons == 0 && summary.linkedAddons > 0) {
                queue.setIncludeLinked(true);
                queue.select(WorkshopQueue.Mode.MISSING);
            }
            if (!queue.collection) {
                // A single item skips the review and downloads directly.
                WorkshopQueue.Entry entry = queue.get(workshopId);
                if (entry != null) queue.setSelected(entry, true);
                queue.phase = WorkshopQueue.Phase.DOWNLOADING;
            }
            // Saved before any review or download, so a restart reuses this plan instead of
            // resolving again.
            queue.save(queueFile);
        }
        liveQueue = queue;
        if (queue.phase == WorkshopQueue.Phase.REVIEW) {
            String prompt = "Review " + queue.name() + " and choose what to download.";
            persist("review", prompt);
            update(prompt, 0, 0);
            // While the review waits, liveQueue() reports no live queue, though the notification
            // still opens the queue screen because selection is set.
            liveQueue = null;
            CompletableFuture<Boolean> choice = selection = new CompletableFuture<>();
            Boolean proceed;
            try {
                // Waits at most REVIEW_WAIT_MINUTES for choose().
                proceed = choice.get(REVIEW_WAIT_MINUTES, TimeUnit.MINUTES);
            } catch (TimeoutException timeout) {
                // A timeout parks the review in preferences; returning null makes runDownload
                // return without marking completion.
                persist("review",
                        "Workshop collection ready to review. Open the review screen to choose what to download.");
                return null;
            } catch (CancellationException cancelled) {
                // Only pause cancels selection; rethrowing as an interrupt lets runDownload record
                // the request as paused.
                throw new InterruptedException();
            } finally {
                selection = null;
            }
            // Cancelling removes the queue file, staging and every saved preference, so nothing is
            // left to resume.
            if (!proceed) {
                WorkshopQueue.delete(queueFile);
                try {
                    SteamFiles.deleteTree(root);
                } catch (IOException ignored) {}
                prefs(this).edit().clear().commit();
                message = "Workshop download cancelled.";
                return null;
            }
            // The selection is read back from the file rather than the in-memory queue; a plan
            // still in REVIEW phase means the chosen selection was not written.
            queue = WorkshopQueue.load(queueFile, token);
            if (queue == null || queue.phase == WorkshopQueue.Phase.REVIEW) {
                throw new IOException("The Workshop selection was not saved. Open the review screen again.");
            }
            liveQueue = queue;
        }
        WorkshopQueue run = queue;
        // Persisted before the run so a restart shows an interrupted download, not a review.
        persist("running", "Downloading " + run.name() + "…");
        int app = SteamCatalog.appId(profile);
        run.run(queueFile, new WorkshopQueue.Steps() {
            @Override
            public void check() throws Exception {
                // Lets a pause stop the run between items before the session's own check.
                if (SteamDownloadService.this.pauseRequested) throw new InterruptedException();
                steam.check();
            }

            @Override
            public Map<Long, long[]> installed() {
                return gmod ? GmodAddons.installed(content) : SteamWorkshopInstall.installed(custom);
            }

            @Override
            public long usableSpace() {
                long space = content.getUsableSpace();
                File mount = root.getParentFile();
                // The smaller of the content folder's and the staging mount's free space, since
                // both receive data.
                return mount != null && mount.exists() ? Math.min(space, mount.getUsableSpace()) : space;
            }

            @Override
            public void starting(WorkshopQueue.Entry item, int index, int count) {
                // Bytes of the batch up to this item become the base for the item's progress
                // callbacks.
                long[] bytes = run.progressBytes();
                base[0] = bytes[0];
                base[1] = bytes[1];
                progress.start(item.size);
                SteamDownloadService.this.itemIndex = index;
                SteamDownloadService.this.itemCount = count;
                SteamDownloadService.this.itemDone = 0;
                SteamDownloadService.this.itemTotal = item.size;
                SteamDownloadService.this.currentItem = item;
                SteamDownloadService.this.update("Workshop " + index + "/" + count + ": " + item.name(),
                        base[0], base[1]);
            }

            @Override
            public void install(WorkshopQueue.Entry entry) throws Exception {
                try {
                    SteammessagesPublishedfileSteamclient.PublishedFileDetails details = steam.workshop(app, entry.id);
                    SteamDownloads.WorkshopItem item = downloads.item(profile, details, root,
                            run.collectionsJson(entry));
                    // Same monitor as pause(): a pause already requested aborts here, and
                    // otherwise itemInstalling is set before pause can read it.
                    synchronized (SteamDownloadService.this) {
                        if (SteamDownloadService.this.pauseRequested) throw new InterruptedException();
                        SteamDownloadService.this.itemInstalling = true;
                    }
                    try {
                        if (gmod) {
                            GmodAddons.install(content, item);
                        } else {
                            SteamWorkshopInstall.install(custom, item);
                        }
                    } finally {
                        // Always cleared, so a failed install does not keep pause blocked.
                        SteamDownloadService.this.itemInstalling = false;
                    }
                } catch (IOException error) {
                    // An access-denied error on an anonymous session becomes advice to sign in and
                    // retry.
                    if (anonymous && error.getMessage() != null && error.getMessage().contains("denied")) {
                        throw new IOException("Needs a signed-in Steam account: sign in on the Steam screen, then retry failed items");
                    }
                    throw error;
                }
            }

            @Override
            public void keep(WorkshopQueue.Entry entry) throws Exception {
                if (gmod) {
                    // Only Garry's Mod records collection membership for an item that is kept.
                    GmodAddons.addCollections(content, Long.toUnsignedString(entry.id), run.collectionsJson(entry));
                }
            }

            @Override
            public void cleanup(WorkshopQueue.Entry entry) {
                try {
                    // The item's staging folder is named by its unsigned id.
                    SteamFiles.deleteTree(SteamFiles.inside(root, Long.toUnsignedString(entry.id)));
                } catch (IOException ignored) {}
            }
        });
        currentItem = null;
        WorkshopQueue.Summary summary = run.summary();
        // For example done 5, skipped 2, failed 0 gives "Workshop: 5 installed, 2 already up to
        // date. Return to the launcher…".
        return "Workshop: " + summary.done + " installed"
                + (summary.skipped > 0 ? ", " + summary.skipped + " already up to date" : "")
                + (summary.failed > 0
                ? ", " + summary.failed + " failed (open the collection screen to see why and retry)" : "")
                + ". Return to the launcher to play, or open Mods to manage addons.";
    }

    private CompletableFuture<String> code(String prompt) {
        // The prompt becomes visible through challenge() until submitCode clears it.
        challenge = prompt;
        guard = new CompletableFuture<>();
        return guard;
    }

    private void beginInstall(String text) {
        installing = true;
        update(text, 0, 0);
        // Persisted so a restart during installation is treated as interrupted.
        persist("installing", text);
    }

    private void update(String value, long downloaded, long size) {
        message = value;
        completed = downloaded;
        total = size;
        long now = SystemClock.elapsedRealtime();
        // While progress is moving, refresh the notification at most every 500 ms.
        if (size > 0 && downloaded < size && now - lastNotification < 500) return;
        lastNotification = now;
        NotificationManager notifications = getSystemService(NotificationManager.class);
        if (notifications != null) notifications.notify(NOTIFICATION, notification());
    }

    private void persist(String state, String value) {
        // apply writes asynchronously; completed and total are the latest values from update.
        prefs(this).edit().putString("state", state).putString("message", value)
                .putLong("completed", completed).putLong("total", total).apply();
    }

    private Notification notification() {
        // Request code 2 keeps this pause intent distinct from the open intent, which uses 0.
        PendingIntent pause = PendingIntent.getService(this, 2,
                new Intent(this, SteamDownloadService.class).setAction("pause"),
                PendingIntent.FLAG_IMMUTABLE);
        // While a Workshop queue is live or under review, the notification opens the queue screen.
        boolean batch = liveQueue != null || selection != null;
        Class<?> target = batch ? WorkshopQueueActivity.class : SteamDownloadActivity.class;
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, target),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(accountOnly ? "Steam sign-in" : "Steam Download")
                .setContentText(message).setContentIntent(open).setOngoing(true);
        // Progress is scaled to 1000 steps; for example 250 of 1000 bytes gives 250, and a zero
        // total shows an indeterminate bar.
        if (total > 0) builder.setProgress(1000, (int) Math.min(1000, completed * 1000 / total), false);
        else builder.setProgress(1000, 0, true);
        if (canPause()) {
            // The same pause intent serves as the sign-in cancel action.
            builder.addAction(new Notification.Action.Builder(null, accountOnly ? "Cancel sign-in" : "Pause", pause).build());
        }
        return builder.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients use the static methods instead.
        return null;
    }

    /**
     * Handoff of sign-in details; username and password are mutable so the worker can clear the
     * password after use.
     */
    public static final class Credentials {
        String username;
        String password;
        final boolean remember;
        public Credentials(String username, String password, boolean remember) {
            this.username = username;
            this.password = password;
            this.remember = remember;
        }

        /** True only when both the account name and the password are blank. */
        public boolean anonymous() {
            return username.isEmpty() && password.isEmpty();
        }
    }
}
