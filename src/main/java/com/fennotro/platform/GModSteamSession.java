/*
 * Keeps one shared, signed-in Steam client connection and hands it to callers who count themselves
 * in with acquire and out with release. The first caller signs in on its own thread while a daemon
 * pump thread dispatches Steam callbacks into futures and flags. Later callers wait on the same
 * sign-in result. A daemon reaper closes the session once it has had no users for the idle limit,
 * and advertise and clearAdvertisement publish or withdraw a server as the account's played game.
 * Losing the connection or being signed out notifies listeners and closes the session, so the next
 * acquire creates a new one.
 */
package com.fennotro.platform;

import in.dragonbra.javasteam.enums.EOSType;
import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.steam.handlers.steamapps.GamePlayedInfo;
import in.dragonbra.javasteam.steam.handlers.steamapps.SteamApps;
import in.dragonbra.javasteam.steam.handlers.steamauthticket.SteamAuthTicket;
import in.dragonbra.javasteam.steam.handlers.steamuser.LogOnDetails;
import in.dragonbra.javasteam.steam.handlers.steamuser.SteamUser;
import in.dragonbra.javasteam.steam.handlers.steamuser.callback.LoggedOffCallback;
import in.dragonbra.javasteam.steam.handlers.steamuser.callback.LoggedOnCallback;
import in.dragonbra.javasteam.steam.handlers.steamuser.callback.PlayingSessionStateCallback;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;
import in.dragonbra.javasteam.steam.steamclient.callbackmgr.CallbackManager;
import in.dragonbra.javasteam.steam.steamclient.callbacks.ConnectedCallback;
import in.dragonbra.javasteam.steam.steamclient.callbacks.DisconnectedCallback;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/** Shared Garry's Mod Steam connection. */
final class GModSteamSession {
    /**
     * App ID sent in every played-game entry that gamePlayed builds.
     */
    static final int APP_ID = 4000;
    /**
     * 10 × 60 × 1000 = 600000 ms; the reaper checks every 30 s, so a session can close up to about
     * 30 s after this limit passes.
     */
    static final long IDLE_CLOSE_MS = 10L * 60L * 1000L;
    /**
     * Measured from createdAt, not from the advertise call, so a call made two seconds after
     * creation does not wait at all.
     */
    static final long PLAYING_STATE_WAIT_MS = 1_500L;

    /**
     * The session acquire hands out, guarded by the class lock; close, shutdown and the reaper
     * clear it.
     */
    private static GModSteamSession current;
    /**
     * Guarded by the class lock; reset to null when the reaper exits for lack of a session.
     */
    private static Thread reaper;

    final SteamClient client = new SteamClient();
    final CallbackManager callbacks = new CallbackManager(client);

    /**
     * Callback registrations, closed one by one in close.
     */
    private final ArrayList<Closeable> subscriptions = new ArrayList<>();
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The first of these two futures is completed by the connected callback and the second by the
     * logged-on callback; lose completes both with an error so a waiting logOn stops early.
     */
    private final CompletableFuture<Void> connected = new CompletableFuture<>();
    private final CompletableFuture<EResult> loggedOn = new CompletableFuture<>();
    /**
     * Completed by logOn, either normally or with its error, and awaited by every acquire that did
     * not create the session.
     */
    private final CompletableFuture<Void> ready = new CompletableFuture<>();
    private final Thread pump;
    private final long createdAt = System.currentTimeMillis();

    /**
     * User count, changed and read only under this session's lock.
     */
    private int users;
    /**
     * Zero until the count first drops to zero, and shouldCloseIdle ignores zero, so a session
     * that has never been released is not reaped.
     */
    private long idleSince;
    private volatile boolean closed;
    private volatile long userID;
    /**
     * Replaced by the saved sign-in details' OS type when they carry one.
     */
    private volatile EOSType osType = EOSType.AndroidUnknown;
    private volatile boolean playingBlocked;
    /**
     * Set together with playingBlocked when the playing-session callback arrives; until then
     * advertise treats the blocked flag as unknown.
     */
    private volatile boolean playingStateKnown;
    /**
     * Owner token of the current advertisement, compared by identity and guarded by this session's
     * lock.
     */
    private Object advertiser;

    /** Whether presence may be advertised, given Steam's playing-session state. */
    public static boolean shouldAdvertise(boolean known, boolean blocked) { return !known || !blocked; }

    /**
     * Adds the auth-ticket handler only when the client lacks one. The pump thread is built here
     * but started in logOn.
     */
    private GModSteamSession() {
        if (client.getHandler(SteamAuthTicket.class) == null)
            client.addHandler(new SteamAuthTicket());
        subscriptions.add(callbacks.subscribe(ConnectedCallback.class, callback -> connected.complete(null)));
        subscriptions.add(callbacks.subscribe(LoggedOnCallback.class, callback -> loggedOn.complete(callback.getResult())));
        subscriptions.add(callbacks.subscribe(PlayingSessionStateCallback.class, callback -> {
            playingBlocked = callback.isPlayingBlocked();
            playingStateKnown = true;
        }));
        subscriptions.add(callbacks.subscribe(DisconnectedCallback.class,
                callback -> lose("Steam connection lost. Reconnect to the server.")));
        subscriptions.add(callbacks.subscribe(LoggedOffCallback.class,
                callback -> lose(loggedOffMessage(callback.getResult()))));
        // The 250 ms wait bounds how long the loop takes to see closed. An exception while the
        // session is open and the thread is not interrupted is reported as a loss, while one
        // raised after close has interrupted the thread ends the loop silently.
        pump = new Thread(() -> {
            while (!closed) {
                try { callbacks.runWaitCallbacks(250L); }
                catch (Exception e) {
                    if (!closed && !Thread.currentThread().isInterrupted())
                        lose("Could not process Steam authentication. Reconnect to the server.");
                    return;
                }
            }
        }, "GMod Steam session callbacks");
        pump.setDaemon(true);
    }

    public static GModSteamSession acquire(GModServerDirectory.IdentityProvider identity) throws Exception {
        GModSteamSession session;
        boolean create;
        synchronized (GModSteamSession.class) {
            // A closed session left in current is replaced rather than reused.
            create = current == null || current.closed;
            if (create) current = new GModSteamSession();
            session = current;
            // The count is changed under the session lock, as release and the reaper use it.
            synchronized (session) { session.users++; }
            // Runs under the class lock, so two acquires cannot both start a reaper.
            startReaper();
        }
        try {
            // The creator signs in on this thread. Others wait 80 s, which is longer than logOn's
            // 30 s plus 45 s waits.
            if (create) session.logOn(identity);
            else session.ready.get(80, TimeUnit.SECONDS);
            // The session can be lost after sign-in completed but before this check.
            if (session.closed)
                throw new IOException("Steam connection lost. Reconnect to the server.");
            return session;
        } catch (ExecutionException error) {
            session.release();
            Throwable cause = error.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            throw error;
        } catch (Exception error) {
            session.release();
            throw error;
        }
    }

    private void logOn(GModServerDirectory.IdentityProvider identity) throws Exception {
        try {
            if (identity == null)
                throw new IOException("Steam sign-in is unavailable in this game session. "
                        + "Restart the app.");
            LogOnDetails details = identity.savedIdentity();
            if (details == null)
                throw new IOException("Sign in to Steam in the launcher and remember the "
                        + "session to join Steam servers.");
            if (details.getClientOSType() != null) osType = details.getClientOSType();
            // Started before connect so the connected callback is dispatched while connected.get
            // waits.
            pump.start();
            client.connect();
            connected.get(30, TimeUnit.SECONDS);
            client.getHandler(SteamUser.class).logOn(details);
            EResult result = loggedOn.get(45, TimeUnit.SECONDS);
            // Drops the access token from the details once it has been sent.
            details.setAccessToken(null);
            if (result != EResult.OK)
                throw new IOException("Steam sign-in failed: " + result
                        + ". Sign in again in the launcher.");
            userID = client.getSteamID().convertToUInt64();
            ready.complete(null);
        } catch (Exception error) {
            // Timeouts and wrapped errors, including the IOException from lose arriving inside an
            // ExecutionException, are replaced by one generic network message.
            if (!(error instanceof IOException))
                error = new IOException("Could not sign in to Steam. Check the network and sign in again in the launcher.");
            ready.completeExceptionally(error);
            // Closing removes this session from current, so a retrying acquire creates a new one.
            close();
            throw error;
        }
    }

    /**
     * Returns the session only if sign-in succeeded and it has users, without changing the count.
     */
    public static GModSteamSession live() {
        GModSteamSession session;
        synchronized (GModSteamSession.class) { session = current; }
        if (session == null || session.closed || !session.ready.isDone()
                || session.ready.isCompletedExceptionally()) return null;
        synchronized (session) {
            return session.users > 0 && !session.closed ? session : null;
        }
    }

    public long userID() { return userID; }
    public void addListener(Listener listener) { listeners.add(listener); }
    public void removeListener(Listener listener) { listeners.remove(listener); }
    public boolean isClosed() { return closed; }

    /**
     * The count never goes below zero, and each drop to zero restarts the idle clock.
     */
    public synchronized void release() {
        if (users > 0) users--;
        if (users == 0) idleSince = System.currentTimeMillis();
    }

    /**
     * Waits briefly for Steam's playing-session state, then advertises the given
     * server as the game being played.
     */
    public boolean advertise(Object owner, String address, int port, long sessionID) {
        if (closed) return false;
        // Time left in the window after creation; for example, created at 10000 and called at
        // 10400 gives 1100 ms of polling in steps of 50 ms.
        long wait = createdAt + PLAYING_STATE_WAIT_MS - System.currentTimeMillis();
        while (!playingStateKnown && wait > 0 && !closed) {
            try { Thread.sleep(Math.min(wait, 50L)); }
            catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                return false;
            }
            wait = createdAt + PLAYING_STATE_WAIT_MS - System.currentTimeMillis();
        }
        // Advertises when the state is still unknown after the wait, or when playing is not
        // blocked.
        if (!shouldAdvertise(playingStateKnown, playingBlocked)) return false;
        if (closed) return false;
        GamePlayedInfo game;
        try {
            // A malformed address or out-of-range port makes advertise return false without
            // notifying Steam.
            game = gamePlayed(address, port, sessionID);
        } catch (IOException error) {
            return false;
        }
        // Shares the lock with close and clearAdvertisement, so the notification and the owner
        // update happen together.
        synchronized (this) {
            client.getHandler(SteamApps.class).notifyGamesPlayed(
                    Collections.singletonList(game), osType);
            advertiser = owner;
            return true;
        }
    }

    /**
     * A call from anyone but the current owner is ignored, so one owner cannot clear another
     * owner's advertisement.
     */
    public synchronized void clearAdvertisement(Object owner) {
        if (advertiser == null || advertiser != owner) return;
        advertiser = null;
        if (!closed) client.getHandler(SteamApps.class)
                .notifyGamesPlayed(Collections.emptyList(), osType);
    }

    /**
     * Listeners are told before close runs; the pending futures fail with the same message.
     */
    private void lose(String message) {
        if (closed) return;
        IOException error = new IOException(message);
        connected.completeExceptionally(error);
        loggedOn.completeExceptionally(error);
        for (Listener listener : listeners) listener.lost(message);
        close();
    }

    /**
     * The closed flag is set under the lock, so only the first call clears any advertisement and
     * does the teardown.
     */
    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
            if (advertiser != null) {
                advertiser = null;
                try { client.getHandler(SteamApps.class)
                        .notifyGamesPlayed(Collections.emptyList(), osType); }
                catch (Exception ignored) { }
            }
        }
        try { client.disconnect(); } catch (Exception ignored) { }
        pump.interrupt();
        for (Closeable subscription : subscriptions)
            try { subscription.close(); } catch (IOException ignored) { }
        // Clears current only if it still points here, since a newer session may already have
        // replaced this one.
        synchronized (GModSteamSession.class) { if (current == this) current = null; }
    }

    /**
     * Detaches the session from current before closing it, so acquire cannot hand it out
     * meanwhile.
     */
    public static void shutdown() {
        GModSteamSession session;
        synchronized (GModSteamSession.class) { session = current; current = null; }
        if (session != null) session.close();
    }

    private static void startReaper() {
        if (reaper != null && reaper.isAlive()) return;
        reaper = new Thread(() -> {
            while (true) {
                try { Thread.sleep(30_000L); }
                catch (InterruptedException ignored) {
                    return;
                }
                boolean closeCurrent;
                GModSteamSession candidate;
                synchronized (GModSteamSession.class) {
                    GModSteamSession session = current;
                    // The reaper stops when no session exists; the next acquire starts a new one.
                    if (session == null) {
                        reaper = null;
                        return;
                    }
                    synchronized (session) {
                        session = current;
                        closeCurrent = shouldCloseIdle(session.users, session.idleSince,
                                System.currentTimeMillis());
                        candidate = session;
                    }
                    // A session about to be closed is no longer handed out, so the next acquire
                    // creates a fresh one.
                    if (closeCurrent) current = null;
                }
                // Runs after the class lock is released, so a slow disconnect does not hold up
                // acquire.
                if (closeCurrent) candidate.close();
            }
        }, "GMod Steam session idle");
        reaper.setDaemon(true);
        reaper.start();
    }

    /** Whether an unused session has been idle long enough to close. */
    public static boolean shouldCloseIdle(int users, long idleSince, long now) {
        // For example, users 0, idleSince 1000 and now 601000 give 600000 ≥ 600000, which is true.
        return users == 0 && idleSince != 0L && now - idleSince >= IDLE_CLOSE_MS;
    }

    /**
     * Parses a dotted IPv4 address into an int.
     *
     * @throws IOException when the address is not exactly four 0-255 octets
     */
    public static int ipv4(String address) throws IOException {
        // The -1 limit keeps trailing empty parts, so "1.2.3." gives four parts and its empty last
        // part fails to parse.
        String[] parts = address == null ? new String[0] : address.split("\\.", -1);
        if (parts.length != 4) throw new IOException("Not an IPv4 address");
        int value = 0;
        for (String part : parts) {
            int octet;
            try { octet = Integer.parseInt(part); }
            catch (NumberFormatException invalid) { throw new IOException("Not an IPv4 address"); }
            if (part.isEmpty() || octet < 0 || octet > 255)
                throw new IOException("Not an IPv4 address");
            value = (value << 8) | octet;
        }
        return value;
    }

    /** Builds the played-game entry advertising the given server. */
    public static GamePlayedInfo gamePlayed(String address, int port, long sessionID) throws IOException {
        int ip = ipv4(address);
        if (port <= 0 || port > 65535) throw new IOException("Invalid server port");
        // Unpacks the same int high byte first, so 167772161 becomes the bytes 10, 0, 0, 1.
        InetAddress inet = InetAddress.getByAddress(new byte[] {
                (byte) (ip >>> 24), (byte) (ip >>> 16), (byte) (ip >>> 8), (byte) ip
        });
        // Passes the session ID, APP_ID, the int address, the port and the InetAddress. Every
        // other argument is zero, false, empty or null.
        return new GamePlayedInfo(sessionID, APP_ID, ip, port, false, new byte[0], "",
                null, 0, 0, 0, 0, "", "", 0, 0, "", 0, 0, 0L, 0, 0, inet, 0, 0, 0, 0, "",
                0, "", 0, Collections.emptyList());
    }

    /**
     * Only LoggedInElsewhere gets its own message; every other result asks the user to sign in
     * again.
     */
    public static String loggedOffMessage(EResult result) {
        return result == EResult.LoggedInElsewhere
                ? "Steam signed this device out because the account signed in elsewhere. Reconnect to the server."
                : "Steam signed out. Sign in again in the launcher.";
    }

    /**
     * lost is called from lose, which can run on the pump thread.
     */
    public interface Listener { void lost(String reason); }
}
