/*
 * Obtains a Steam game-session ticket for one game server at a time and reports progress through
 * static getters that lock on the class. request() replaces the active Job unless the same
 * address, port, game id and secure flag are asked for again. The job's worker acquires the shared
 * GModSteamSession, advertises the server, requests a ticket, and turns it into a connection
 * cookie. state() reads 0 with no job, 1 while preparing, 2 once the cookie is ready, 3 after
 * Steam accepts the ticket, and -1 after a failure whose text error() returns.
 */
package com.fennotro.platform;

import in.dragonbra.javasteam.enums.EAuthSessionResponse;
import in.dragonbra.javasteam.steam.handlers.steamauthticket.SteamAuthTicket;
import in.dragonbra.javasteam.steam.handlers.steamauthticket.TicketInfo;
import in.dragonbra.javasteam.steam.handlers.steamauthticket.callback.TicketAuthCompleteCallback;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public final class GModSteamAuth {
    /**
     * Guarded by the class lock, which every accessor and request() hold.
     */
    private static Job active;
    private static volatile GModServerDirectory.IdentityProvider identity;

    private GModSteamAuth() {
    }

    public static void initialize(GModServerDirectory.IdentityProvider provider) {
        identity = provider;
    }

    public static synchronized void shutdown() {
        cancel();
        // The shared session is shut down after the active job has released its hold on it.
        GModSteamSession.shutdown();
        identity = null;
    }

    public static synchronized void cancel() {
        Job job = active;
        active = null;
        if (job != null) job.close();
    }

    public static synchronized void request(String address, int port, long gameID, boolean secure) {
        // toUnsignedString keeps game ids above Long.MAX_VALUE positive in the key.
        String key = address + ":" + port + ":" + Long.toUnsignedString(gameID) + ":" + secure;
        // A matching request keeps the current job whatever its state, so a failed job for the
        // same server stays until cancel() is called.
        if (active != null && active.key.equals(key)) return;
        cancel();
        active = new Job(key, address, port, gameID);
        active.worker.start();
    }

    public static synchronized int state() {
        return active == null ? 0 : active.state;
    }

    public static synchronized String error() {
        return active == null ? "" : active.failure;
    }

    public static synchronized long steamID() {
        return active == null ? 0L : active.userID;
    }

    /**
     * Returns a copy, because close() zeroes the job's own array. The result is null before state
     * 2 and after a failure.
     */
    public static byte[] ticket() {
        synchronized (GModSteamAuth.class) {
            if (active == null || active.state < 2 || active.cookie == null) return null;
            return active.cookie.clone();
        }
    }

    /**
     * Rejects a zero user id and tickets that are empty or longer than 2040 bytes. A 234-byte
     * ticket for user 0x0110000100000001 gives 242 bytes that begin 01 00 00 00 01 00 10 01.
     */
    public static byte[] connectionCookie(long userID, byte[] ticket) throws IOException {
        if (userID == 0L || ticket == null || ticket.length == 0
                || ticket.length > 2040)
            throw new IOException("Steam returned an invalid game session ticket");
        // The user's 64-bit Steam ID is written little-endian ahead of the ticket bytes.
        return ByteBuffer.allocate(Long.BYTES + ticket.length)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putLong(userID)
                .put(ticket)
                .array();
    }

    /**
     * Four known rejection reasons get specific advice, and any other reason is reported by its
     * enum name.
     */
    public static String authFailureMessage(EAuthSessionResponse reason) {
        if (reason == EAuthSessionResponse.VACCheckTimedOut)
            return "This server is VAC-secured. Valve Anti-Cheat cannot run on this device, so Steam could not complete the VAC check that VAC-secured servers require. Join a server that is not VAC-secured.";
        if (reason == EAuthSessionResponse.LoggedInElseWhere)
            return "Steam reports that this account's game session is in use elsewhere. Close the game on the other device and reconnect.";
        if (reason == EAuthSessionResponse.VACBanned)
            return "Steam reports a VAC ban on this account for Garry's Mod, so VAC-secured servers refuse it.";
        if (reason == EAuthSessionResponse.NoLicenseOrExpired)
            return "Steam reports that this account does not own Garry's Mod.";
        return "Steam game-server authentication failed: " + reason;
    }

    // A report matches when the ticket CRC agrees and, if a server Steam ID was given,
    // the reported Steam ID is that server's or this user's.
    public static boolean ticketReportMatches(int ticketCrc, int expectedCrc, long reportedSteamId,
                                              long serverSteamId, long myUserId) {
        // With serverSteamId 0, any reported Steam ID is accepted once the CRCs agree.
        return ticketCrc == expectedCrc
                && (serverSteamId == 0L || reportedSteamId == serverSteamId
                || (myUserId != 0L && reportedSteamId == myUserId));
    }

    /**
     * Prepares one server's ticket on its worker thread. It then stays subscribed to ticket-auth
     * reports and session-loss notices until close().
     */
    public static final class Job implements GModSteamSession.Listener {
        final String key;
        final String address;
        final int port;
        final long serverID;
        final Thread worker;
        final ArrayList<Closeable> subscriptions = new ArrayList<>();
        volatile boolean closed;
        volatile GModSteamSession session;
        volatile TicketInfo ticket;
        volatile byte[] cookie;
        /**
         * Starts at 1 so state() reports "preparing" as soon as request() returns.
         */
        volatile int state = 1;
        volatile long userID;
        volatile String failure = "";

        public Job(String key, String address, int port, long serverID) {
            this.key = key;
            this.address = address;
            this.port = port;
            this.serverID = serverID;
            worker = new Thread(this::prepare, "GMod Steam authentication");
            worker.setDaemon(true);
        }

        @Override
        public void lost(String reason) {
            // A lost session after close() is ignored, so a cancelled job never turns into a
            // failure.
            if (!closed) fail(reason);
        }

        public void onTicketAuth(TicketAuthCompleteCallback result) {
            TicketInfo mine = ticket;
            // Reports for another ticket or another server are ignored. The ticket's CRC is cast
            // to int to match the reported value.
            if (closed || mine == null || !ticketReportMatches(result.getTicketCRC(),
                    (int) mine.getTicketCRC$javasteam(), result.getSteamID().convertToUInt64(), serverID, userID)) return;
            if (result.getAuthSessionResponse() == EAuthSessionResponse.OK) {
                // A later failure report can still move the state from 3 to -1.
                state = 3;
            } else {
                fail(authFailureMessage(result.getAuthSessionResponse()));
            }
        }

        public void prepare() {
            try {
                GModSteamSession shared = GModSteamSession.acquire(identity);
                // Shares the job lock with close(). The session is either kept for close() to
                // release or released here when the job was already closed.
                synchronized (this) {
                    if (closed) {
                        shared.release();
                        return;
                    }
                    session = shared;
                    shared.addListener(this);
                    subscriptions.add(shared.callbacks.subscribe(
                            TicketAuthCompleteCallback.class, this::onTicketAuth));
                }
                // The user id is read before advertising because connectionCookie() needs it.
                userID = shared.userID();
                shared.advertise(this, address, port, serverID);
                if (closed) return;
                if (!shared.client.isConnected())
                    throw new IOException("Steam connection lost. Reconnect to the server.");
                // Waits up to 45 seconds. A timeout is not an IOException, so it ends in the
                // generic ownership message.
                TicketInfo created = shared.client.getHandler(SteamAuthTicket.class)
                        .getAuthSessionTicket(4000)
                        .get(45, TimeUnit.SECONDS);
                // Ticket, cookie and state 2 are published together under the lock, or the new
                // ticket is closed if the job ended meanwhile.
                synchronized (this) {
                    if (closed) {
                        created.close();
                        return;
                    }
                    ticket = created;
                    cookie = connectionCookie(userID, created.getTicket());
                    state = 2;
                }
            } catch (Exception failed) {
                // close() leaves the state at -1 and the job stays active, so error() still
                // returns the message.
                if (!closed) {
                    fail(failed instanceof IOException
                            ? failed.getMessage()
                            : "Could not obtain a Steam game session ticket. Check that this account owns Garry's Mod and sign in again.");
                    close();
                }
            }
        }

        public void fail(String message) {
            failure = message;
            state = -1;
        }

        /**
         * Each step tolerates errors so the session is always released. The cookie is zeroed
         * before the reference is dropped, and the listener and advertisement are removed before
         * release().
         */
        public synchronized void close() {
            if (closed) return;
            closed = true;
            if (cookie != null) {
                Arrays.fill(cookie, (byte) 0);
                cookie = null;
            }
            if (ticket != null) {
                try {
                    ticket.close();
                } catch (Exception ignored) {
                }
                ticket = null;
            }
            for (Closeable subscription : subscriptions) {
                try {
                    subscription.close();
                } catch (IOException ignored) {
                }
            }
            GModSteamSession owned = session;
            session = null;
            if (owned != null) {
                owned.removeListener(this);
                try {
                    owned.clearAdvertisement(this);
                } catch (Exception ignored) {
                }
                owned.release();
            }
            // When prepare() closes its own job, the worker does not interrupt itself.
            if (Thread.currentThread() != worker) worker.interrupt();
        }
    }
}
