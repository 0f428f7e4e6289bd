/*
 * Fetches the Garry's Mod server list from Steam's game-server directory, one background Job per
 * start() call, and returns the results as polled string events. Each job either signs in
 * anonymously on its own client, which its own callback thread serves, or borrows a shared
 * GModSteamSession built from the saved identity given to initialize(). It sends a
 * MasterServerQuery wrapped in an unknown field and decodes the reply the same way. It then queues
 * "address=host:port" events, or "error=..." events, and always ends with "done". poll() drains a
 * job's queue, and cancel() or shutdown() closes jobs.
 */
package com.fennotro.platform;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.UnknownFieldSet;

import in.dragonbra.javasteam.base.PacketClientMsgProtobuf;
import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverGameservers.CMsgClientGMSServerQuery;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverGameservers.CMsgGMSClientServerQueryResponse;
import in.dragonbra.javasteam.steam.handlers.steamunifiedmessages.SteamUnifiedMessages;
import in.dragonbra.javasteam.steam.handlers.steamunifiedmessages.UnifiedService;
import in.dragonbra.javasteam.steam.handlers.steamunifiedmessages.callback.ServiceMethodResponse;
import in.dragonbra.javasteam.steam.handlers.steamuser.LogOnDetails;
import in.dragonbra.javasteam.steam.handlers.steamuser.SteamUser;
import in.dragonbra.javasteam.steam.handlers.steamuser.callback.LoggedOnCallback;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;
import in.dragonbra.javasteam.steam.steamclient.callbackmgr.CallbackManager;
import in.dragonbra.javasteam.steam.steamclient.callbacks.ConnectedCallback;
import in.dragonbra.javasteam.steam.steamclient.callbacks.DisconnectedCallback;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class GModServerDirectory {
    private static final int GMOD_APP = 4000;
    /**
     * Ids start at 1, so start() can use 0 to mean that no job was started.
     */
    private static final AtomicInteger NEXT = new AtomicInteger(1);
    /**
     * Entries leave this map only through cancel() or shutdown(), so a finished job keeps one of
     * the eight slots start() allows until its id is cancelled.
     */
    private static final ConcurrentHashMap<Integer, Job> JOBS = new ConcurrentHashMap<>();
    /**
     * Volatile because each worker thread reads it once when its query begins.
     */
    private static volatile IdentityProvider identity;

    private GModServerDirectory() {
    }

    public static void initialize(IdentityProvider donor) {
        identity = donor;
    }

    public static void shutdown() {
        // Clearing the provider first makes any job started afterwards sign in anonymously.
        identity = null;
        // ConcurrentHashMap key sets allow removal during iteration, which cancel() does for each
        // id.
        for (int id : JOBS.keySet()) cancel(id);
    }

    public static int start() {
        // Returns 0 instead of an id once eight jobs are registered.
        if (JOBS.size() >= 8) return 0;
        int id = NEXT.getAndIncrement();
        Job job = new Job();
        JOBS.put(id, job);
        job.worker.start();
        return id;
    }

    public static String[] poll(int id) {
        Job job = JOBS.get(id);
        // An unknown or already cancelled id reports a single "done", so a caller's polling loop
        // ends.
        if (job == null) return new String[]{"done"};
        ArrayList<String> events = new ArrayList<>();
        // At most 256 events are returned per call, and the rest stay queued for the next poll.
        while (events.size() < 256) {
            String event = job.events.poll();
            if (event == null) break;
            events.add(event);
        }
        return events.toArray(new String[0]);
    }

    public static void cancel(int id) {
        Job job = JOBS.remove(id);
        if (job != null) job.close();
    }

    public static CMsgGMSClientServerQueryResponse response(CMsgClientGMSServerQuery.Builder reply)
            throws IOException {
        // The actual response travels as the single length-delimited unknown field 1.
        List<ByteString> payloads = reply.getUnknownFields().getField(1).getLengthDelimitedList();
        // A reply with zero or several payloads in field 1 is rejected instead of guessing which
        // one holds the answer.
        if (payloads.size() != 1)
            throw new IOException("Steam returned an invalid directory reply");
        return CMsgGMSClientServerQueryResponse.parseFrom(payloads.get(0));
    }

    /**
     * Builds "a.b.c.d:port" for one listed server, or null. The server's own fields override the
     * reply's defaults through mergeFrom. The address comes from the newer server_ip when present
     * and from the deprecated integer otherwise.
     */
    public static String address(CMsgGMSClientServerQueryResponse.Server server,
                                 CMsgGMSClientServerQueryResponse.Server defaults) {
        CMsgGMSClientServerQueryResponse.Server merged = defaults.toBuilder().mergeFrom(server).build();
        int ip = merged.hasServerIp() ? merged.getServerIp().getV4() : merged.getDeprecatedServerIp();
        int port = merged.getQueryPort();
        // A zero address or a port outside 1..65535 yields null, and query() skips that server.
        if (ip == 0 || port <= 0 || port > 65535) return null;
        return (ip >>> 24 & 0xff) + "." + (ip >>> 16 & 0xff) + "." + (ip >>> 8 & 0xff) + "." + (ip & 0xff)
                + ":" + port;
    }

    /**
     * One directory query with its own anonymous Steam client and callback manager. The worker
     * thread runs query(). The events queue is the only data poll() reads.
     */
    public static final class Job {
        final SteamClient anonymousClient = new SteamClient();
        final CallbackManager callbacks = new CallbackManager(anonymousClient);
        final ConcurrentLinkedQueue<String> events = new ConcurrentLinkedQueue<>();
        /**
         * Every subscription made in the constructor is closed by close().
         */
        final ArrayList<Closeable> subscriptions = new ArrayList<>();
        /**
         * Completed by the callbacks, which run on the pump thread. A disconnect fails both
         * futures, so a waiting get() returns early instead of waiting out its timeout.
         */
        final CompletableFuture<Void> connected = new CompletableFuture<>();
        final CompletableFuture<EResult> loggedOn = new CompletableFuture<>();
        final Thread pump;
        final Thread worker;
        /**
         * Read without the lock by the worker and pump threads, so it is volatile. Writes happen
         * only inside synchronized close().
         */
        volatile boolean closed;
        /**
         * Set only on the saved-identity path, and released by close().
         */
        volatile GModSteamSession session;

        public Job() {
            subscriptions.add(callbacks.subscribe(ConnectedCallback.class,
                    callback -> connected.complete(null)));
            subscriptions.add(callbacks.subscribe(LoggedOnCallback.class,
                    callback -> loggedOn.complete(callback.getResult())));
            subscriptions.add(callbacks.subscribe(DisconnectedCallback.class, callback -> {
                IOException lost = new IOException("Steam server directory disconnected");
                connected.completeExceptionally(lost);
                loggedOn.completeExceptionally(lost);
            }));
            pump = new Thread(() -> {
                while (!closed) {
                    try {
                        // Each call waits at most 250 ms, so the loop rechecks closed at least
                        // that often.
                        callbacks.runWaitCallbacks(250L);
                    } catch (Exception ended) {
                        // Callback errors are swallowed and the loop continues, unless the job is
                        // closing or the thread was interrupted.
                        if (closed || Thread.currentThread().isInterrupted()) break;
                    }
                }
            }, "GMod server directory callbacks");
            worker = new Thread(this::query, "GMod server directory");
            // Daemon threads do not keep the process alive if a query is still running at exit.
            pump.setDaemon(true);
            worker.setDaemon(true);
        }

        public void query() {
            // Names the current step for the log line written when the query fails.
            String stage = "connecting";
            try {
                if (closed) return;
                // The provider is read once so a concurrent shutdown() cannot change it halfway.
                // If savedIdentity() throws, the catch below reports the generic error.
                IdentityProvider provider = identity;
                LogOnDetails donor = provider == null ? null : provider.savedIdentity();
                SteamClient client;
                if (donor == null) {
                    // The pump is needed only here, because it serves callbacks for the anonymous
                    // client and not for a borrowed session.
                    pump.start();
                    // The closed check and connecting share the job lock with close(), so a
                    // connection is never opened after close() disconnected.
                    synchronized (GModServerDirectory.Job.this) {
                        if (closed) return;
                        anonymousClient.connect();
                    }
                    // A timeout throws TimeoutException, which is not an IOException, so the user
                    // sees the generic network message.
                    connected.get(25, TimeUnit.SECONDS);
                    if (closed) return;
                    stage = "sign-in";
                    anonymousClient.getHandler(SteamUser.class).logOnAnonymous();
                    EResult result = loggedOn.get(25, TimeUnit.SECONDS);
                    if (result != EResult.OK)
                        throw new IOException("Sign in to Steam again in the launcher to browse Internet servers.");
                    client = anonymousClient;
                } else {
                    stage = "sign-in";
                    GModSteamSession acquired;
                    try {
                        // Any failure to get the shared session is reported as the same sign-in
                        // message.
                        acquired = GModSteamSession.acquire(() -> donor);
                    } catch (IOException failed) {
                        throw new IOException("Sign in to Steam again in the launcher to browse Internet servers.");
                    }
                    // Under the lock shared with close(), the session is either stored for close()
                    // to release or released here, never both and never neither.
                    synchronized (GModServerDirectory.Job.this) {
                        if (closed) {
                            acquired.release();
                            return;
                        }
                        session = acquired;
                    }
                    client = acquired.client;
                }
                stage = "sign-in";
                SteamUnifiedMessages messages = client.getHandler(SteamUnifiedMessages.class);
                // Registers DirectoryService so that MasterServerQuery responses are posted back
                // as CMsgClientGMSServerQuery bodies.
                messages.createService(DirectoryService.class);
                // The real query asks for at most 20,000 servers of this app, matched by the
                // \appid\ filter text.
                AbstractMessageLite innerRequest = CMsgClientGMSServerQuery.newBuilder()
                        .setAppId(GMOD_APP)
                        .setFilterText("\\appid\\" + GMOD_APP)
                        .setRegionCode(0xff)
                        .setMaxServers(20_000)
                        .build();
                // The outer message carries the app id and the inner query's bytes in unknown
                // field 2. The answer returns in unknown field 1, which response() reads.
                CMsgClientGMSServerQuery request = CMsgClientGMSServerQuery.newBuilder()
                        .setAppId(GMOD_APP)
                        .setUnknownFields(UnknownFieldSet.newBuilder()
                                .addField(2, UnknownFieldSet.Field.newBuilder()
                                        .addLengthDelimited(innerRequest.toByteString())
                                        .build())
                                .build())
                        .build();
                stage = "requesting servers";
                ServiceMethodResponse reply = messages
                        .sendMessage(CMsgClientGMSServerQuery.Builder.class,
                                "GameServers.MasterServerQuery#1", request)
                        .toFuture()
                        .get(25, TimeUnit.SECONDS);
                // AccessDenied gets its own hint about remembering the launcher session, and any
                // other non-OK result is reported by name.
                if (reply.getResult() == EResult.AccessDenied)
                    throw new IOException("Sign in to Steam in the launcher and remember the session to browse Internet servers.");
                if (reply.getResult() != EResult.OK)
                    throw new IOException("Steam directory query failed: " + reply.getResult());
                CMsgGMSClientServerQueryResponse response =
                        response((CMsgClientGMSServerQuery.Builder) reply.getBody());
                // A non-empty error string in a successful reply is treated as a refusal.
                if (!response.getError().isEmpty())
                    throw new IOException("Steam refused the directory query");
                // The set keeps each address once, so the same host:port listed twice is queued as
                // one event.
                HashSet<String> seen = new HashSet<>();
                for (CMsgGMSClientServerQueryResponse.Server server : response.getServersList()) {
                    // Stops early if cancelled, and the finally block still queues "done".
                    if (closed) return;
                    String address = address(server, response.getDefaultServerData());
                    if (address == null) continue;
                    if (seen.add(address)) events.add("address=" + address);
                }
                // Reached when the list was empty or every entry was skipped as invalid.
                if (seen.isEmpty()) events.add("error=Steam returned no Garry's Mod servers");
            } catch (Exception error) {
                // Errors after close() are expected results of the interrupt and disconnect, so
                // they are not reported.
                if (!closed) {
                    System.err.println("GMod server directory failed while " + stage + ": " + error);
                    // IOException messages are written for the user and shown as they are. Other
                    // exceptions are replaced with a generic hint.
                    events.add("error=" + (error instanceof IOException
                            ? error.getMessage()
                            : "Could not query the Steam server directory. Check the network and refresh."));
                }
            } finally {
                // Runs on every exit, including early returns, so "done" is always the last event.
                events.add("done");
                close();
            }
        }

        /**
         * Idempotent and synchronized, so it cannot run between the closed checks in query() and
         * the connect or session store that follow them.
         */
        public synchronized void close() {
            if (closed) return;
            closed = true;
            GModSteamSession owned = session;
            session = null;
            if (owned != null) owned.release();
            anonymousClient.disconnect();
            pump.interrupt();
            // When query() calls close() from its own finally block, the worker does not interrupt
            // itself.
            if (Thread.currentThread() != worker) worker.interrupt();
            for (Closeable subscription : subscriptions) {
                try {
                    subscription.close();
                } catch (IOException ignored) {
                    // Shutdown cleanup is best-effort after the directory result has ended.
                }
            }
        }
    }

    public interface IdentityProvider {
        /**
         * Returns the saved log-on details, or null to make a job sign in anonymously. Any
         * exception ends that query with the generic error.
         */
        LogOnDetails savedIdentity() throws Exception;
    }

    /**
     * Names the service "GameServers" and hands only MasterServerQuery responses to the
     * unified-message handler. Notifications are ignored.
     */
    public static final class DirectoryService extends UnifiedService {
        public DirectoryService(SteamUnifiedMessages messages) {
            super(messages);
        }

        @Override
        public String getServiceName() {
            return "GameServers";
        }

        @Override
        public void handleResponseMsg(String method, PacketClientMsgProtobuf packet) {
            if ("MasterServerQuery".equals(method))
                postResponseMsg(CMsgClientGMSServerQuery.class, packet);
        }

        @Override
        public void handleNotificationMsg(String method, PacketClientMsgProtobuf packet) {
        }
    }
}
