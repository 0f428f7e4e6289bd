/*
 * Runs one JavaSteam client session: it connects, signs in with credentials, a saved refresh token
 * or anonymously, then resolves app metadata and depot keys, downloads manifests and chunks from
 * Steam content servers, and looks up Workshop item details. A daemon thread pumps the callback
 * manager, and its connect, logon and disconnect handlers complete the shared futures that login
 * and anonymous wait on, or mark the session disconnected. The calls build on each other: depot
 * reads app metadata and a depot key, and manifest and chunk take the resulting Depot and go
 * through fromCdn. fromCdn rotates over a cached server list, fetches per-host CDN auth tokens on
 * a 403 and retries with backoff. check lets long work stop once the session is closed,
 * interrupted or disconnected, and close tears everything down.
 */
package com.calvinor.flat;

import in.dragonbra.javasteam.enums.EClientPersonaStateFlag;
import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesAuthSteamclient.CAuthentication_AllowedConfirmation;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesAuthSteamclient.EAuthSessionGuardType;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesContentsystemSteamclient.CContentServerDirectory_GetCDNAuthToken_Request;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesContentsystemSteamclient.CContentServerDirectory_GetCDNAuthToken_Response;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesContentsystemSteamclient.CContentServerDirectory_GetManifestRequestCode_Request;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesContentsystemSteamclient.CContentServerDirectory_GetManifestRequestCode_Response;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesContentsystemSteamclient.CContentServerDirectory_GetServersForSteamPipe_Request;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesContentsystemSteamclient.CContentServerDirectory_GetServersForSteamPipe_Response;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesPublishedfileSteamclient.CPublishedFile_GetDetails_Request;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesPublishedfileSteamclient.CPublishedFile_GetDetails_Response;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesPublishedfileSteamclient.PublishedFileDetails;
import in.dragonbra.javasteam.rpc.service.ContentServerDirectory;
import in.dragonbra.javasteam.rpc.service.PublishedFile;
import in.dragonbra.javasteam.steam.authentication.AuthPollResult;
import in.dragonbra.javasteam.steam.authentication.AuthSessionDetails;
import in.dragonbra.javasteam.steam.authentication.AuthenticationException;
import in.dragonbra.javasteam.steam.authentication.CredentialsAuthSession;
import in.dragonbra.javasteam.steam.authentication.IAuthenticator;
import in.dragonbra.javasteam.steam.cdn.Client;
import in.dragonbra.javasteam.steam.cdn.Server;
import in.dragonbra.javasteam.steam.handlers.steamapps.PICSProductInfo;
import in.dragonbra.javasteam.steam.handlers.steamapps.PICSRequest;
import in.dragonbra.javasteam.steam.handlers.steamapps.SteamApps;
import in.dragonbra.javasteam.steam.handlers.steamapps.callback.DepotKeyCallback;
import in.dragonbra.javasteam.steam.handlers.steamapps.callback.PICSProductInfoCallback;
import in.dragonbra.javasteam.steam.handlers.steamfriends.SteamFriends;
import in.dragonbra.javasteam.steam.handlers.steamfriends.callback.PersonaStateCallback;
import in.dragonbra.javasteam.steam.handlers.steamunifiedmessages.SteamUnifiedMessages;
import in.dragonbra.javasteam.steam.handlers.steamunifiedmessages.callback.ServiceMethodResponse;
import in.dragonbra.javasteam.steam.handlers.steamuser.LogOnDetails;
import in.dragonbra.javasteam.steam.handlers.steamuser.SteamUser;
import in.dragonbra.javasteam.steam.handlers.steamuser.callback.LoggedOffCallback;
import in.dragonbra.javasteam.steam.handlers.steamuser.callback.LoggedOnCallback;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;
import in.dragonbra.javasteam.steam.steamclient.callbackmgr.CallbackManager;
import in.dragonbra.javasteam.steam.steamclient.callbacks.ConnectedCallback;
import in.dragonbra.javasteam.steam.steamclient.callbacks.DisconnectedCallback;
import in.dragonbra.javasteam.steam.steamclient.configuration.SteamConfiguration;
import in.dragonbra.javasteam.types.AsyncJobMultiple;
import in.dragonbra.javasteam.types.ChunkData;
import in.dragonbra.javasteam.types.DepotManifest;
import in.dragonbra.javasteam.types.KeyValue;
import in.dragonbra.javasteam.types.SteamID;
import in.dragonbra.javasteam.util.SteamKitWebRequestException;

import java.io.Closeable;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;

/**
 * The connected and loggedOn futures complete at most once, so an instance serves a single connect
 * and logon; a later connect would find them already completed.
 */
final class SteamSession implements AutoCloseable {
    /**
     * Receives progress text: login calls it before connecting, before credential sign-in, when a
     * guard code is checked and after logon succeeds.
     */
    public interface Status {
        void show(String message);
    }

    /**
     * One attempt against one content server; token is the cached CDN auth token for this app,
     * depot and host, or null when none has been fetched, and any Exception except
     * InterruptedException makes fromCdn try again.
     */
    public interface CdnRequest<T> {
        T run(Server server, String token) throws Exception;
    }

    /**
     * A resolved download target: app is the app whose depot entry held the manifest (possibly
     * reached through depotfromapp), and key is the decryption key, checked to be 32 bytes by
     * depot().
     */
    public static final class Depot {
        final int app;
        final int depot;
        final long manifest;
        final byte[] key;

        public Depot(int app, int depot, long manifest, byte[] key) {
            this.app = app;
            this.depot = depot;
            this.manifest = manifest;
            this.key = key;
        }
    }

    final OkHttpClient http;
    final SteamClient client;
    final SteamApps apps;
    final ContentServerDirectory directory;
    final PublishedFile published;

    /**
     * Callback subscriptions made in the constructor, closed by close().
     */
    private final List<Closeable> subscriptions = new ArrayList<>();
    private final CallbackManager callbacks;
    /**
     * Completed by the Connected callback, or failed with ConnectionLost on disconnect.
     */
    private final CompletableFuture<Void> connected = new CompletableFuture<>();
    /**
     * Holds the logon result code; it completes with the first LoggedOn callback, whatever that
     * result is.
     */
    private final CompletableFuture<EResult> loggedOn = new CompletableFuture<>();
    /**
     * PICS key-values per app id, so following a depotfromapp chain or resolving several depots
     * reuses earlier lookups.
     */
    private final Map<Integer, KeyValue> appInfo = new HashMap<>();
    private final Client cdn;
    /**
     * CDN auth tokens keyed "app:depot:host", where the host is the content server's host name.
     */
    private final Map<String, String> authTokens = new ConcurrentHashMap<>();
    /**
     * Keys whose token request failed once; fromCdn asks for no further token for them.
     */
    private final Set<String> deniedTokens = ConcurrentHashMap.newKeySet();
    /**
     * Counts every failed CDN attempt across all requests in this session.
     */
    final AtomicInteger cdnRetries = new AtomicInteger();
    /**
     * Index into the server list of the last server that answered, where the next CDN request
     * starts.
     */
    private final AtomicInteger preferredContentServer = new AtomicInteger();
    /**
     * Null until supplied or discovered; read and set only inside the synchronized servers().
     */
    private List<Server> servers;
    /**
     * Volatile because the callback thread writes it and worker threads read it in check().
     */
    private volatile boolean disconnected;
    /**
     * Volatile because close() sets it from another thread and both the callback loop and check()
     * read it.
     */
    private volatile boolean closed;
    private final Thread pump;

    /**
     * Timeouts bound the connect, each read and each whole call (75 s); followSslRedirects(false)
     * stops redirects between HTTP and HTTPS; null servers means the list is discovered from
     * Steam.
     */
    public SteamSession() {
        this(new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(45, TimeUnit.SECONDS)
                .callTimeout(75, TimeUnit.SECONDS)
                .followSslRedirects(false)
                .build(), null);
    }

    public SteamSession(OkHttpClient http, List<Server> servers) {
        this.http = http;
        // Copies the supplied list so later changes by the caller do not affect rotation.
        this.servers = servers == null ? null : new ArrayList<>(servers);
        // The Steam client is configured with the same OkHttp client that close() cancels calls
        // on.
        client = new SteamClient(SteamConfiguration.create(builder -> builder.withHttpClient(http)));
        callbacks = new CallbackManager(client);
        apps = client.getHandler(SteamApps.class);
        SteamUnifiedMessages unified = client.getHandler(SteamUnifiedMessages.class);
        directory = unified.createService(ContentServerDirectory.class);
        published = unified.createService(PublishedFile.class);
        cdn = new Client(client);
        subscriptions.add(callbacks.subscribe(ConnectedCallback.class, ignored -> connected.complete(null)));
        subscriptions.add(callbacks.subscribe(LoggedOnCallback.class, callback -> loggedOn.complete(callback.getResult())));
        // Failing both futures with ConnectionLost makes a waiting login or anonymous call fail at
        // once instead of running into its timeout; an already completed future is left unchanged.
        subscriptions.add(callbacks.subscribe(DisconnectedCallback.class, ignored -> {
            disconnected = true;
            ConnectionLost lost = new ConnectionLost();
            connected.completeExceptionally(lost);
            loggedOn.completeExceptionally(lost);
        }));
        // A logoff does not touch the futures; check() reports it as ConnectionLost.
        subscriptions.add(callbacks.subscribe(LoggedOffCallback.class, ignored -> disconnected = true));
        // runWaitCallbacks(500) returns after at most about 500 ms, so closed is rechecked at
        // least that often; a callback exception keeps the loop going unless the session is closed
        // or the thread interrupted.
        pump = new Thread(() -> {
            while (!closed) {
                try {
                    callbacks.runWaitCallbacks(500);
                } catch (Exception exception) {
                    if (!closed && !Thread.currentThread().isInterrupted()) {
                        continue;
                    }
                    break;
                }
            }
        }, "Steam callbacks");
        // Daemon, so this thread alone does not keep the JVM running.
        pump.setDaemon(true);
        pump.start();
    }

    /**
     * With no saved token, runs credential authentication and logs on with the refresh token from
     * its result, returning that result so its account name and token can be saved; with a saved
     * token it logs on directly and returns null.
     */
    public AuthPollResult login(String savedUser, String password, String savedToken, boolean remember,
                         IAuthenticator guard, Status status) throws Exception {
        status.show("Connecting to Steam…");
        client.connect();
        await(connected, 45);
        AuthPollResult result = null;
        String user = savedUser;
        String token = savedToken;
        if (token == null || token.isEmpty()) {
            status.show("Signing in to Steam…");
            AuthSessionDetails details = new AuthSessionDetails();
            details.username = user;
            details.password = password;
            details.persistentSession = remember;
            details.deviceFriendlyName = "GDroid device";
            details.authenticator = guard;
            try {
                CredentialsAuthSession authentication = await(client.getAuthentication()
                        .beginAuthSessionViaCredentials(details), 60);
                result = waitForCodeOrApproval(authentication, guard, status);
            } finally {
                // Clear the password from auth details as soon as the credential session has consumed it.
                details.password = null;
            }
            // result is non-null here because waitForCodeOrApproval either returns a non-null poll
            // result or throws.
            user = result.getAccountName();
            token = result.getRefreshToken();
        }
        LogOnDetails logon = new LogOnDetails();
        logon.setUsername(user);
        logon.setAccessToken(token);
        logon.setShouldRememberPassword(remember);
        // nextInt(MAX_VALUE - 1) yields 0 to MAX_VALUE - 2, so the login ID runs from 1 to
        // MAX_VALUE - 1 and is never zero; for example a draw of 0 gives 1.
        logon.setLoginID(new SecureRandom().nextInt(Integer.MAX_VALUE - 1) + 1);
        client.getHandler(SteamUser.class).logOn(logon);
        EResult login = await(loggedOn, 60);
        // Any result other than OK, such as an expired token, ends sign-in here.
        if (login != EResult.OK) {
            throw new IOException("Steam sign-in failed: " + login + ". Sign out and try again.");
        }
        status.show("Connected to Steam");
        return result;
    }

    /**
     * Prompts for a Steam Guard code when the account allows one while polling for approval in
     * parallel, and returns the first non-null poll result within 300 seconds.
     */
    private AuthPollResult waitForCodeOrApproval(CredentialsAuthSession authentication, IAuthenticator guard,
                                                 Status status) throws Exception {
        boolean qrAllowed = false;
        EAuthSessionGuardType guardType = null;
        String codeContinuity = "";
        // The first device-code or email-code option chooses guardType and supplies the message
        // handed to getEmailCode; the None, device-confirmation and email-confirmation types mean
        // polling alone can complete sign-in.
        for (CAuthentication_AllowedConfirmation option : authentication.getAllowedConfirmations()) {
            EAuthSessionGuardType type = option.getConfirmationType();
            if ((type == EAuthSessionGuardType.k_EAuthSessionGuardType_DeviceCode
                    || type == EAuthSessionGuardType.k_EAuthSessionGuardType_EmailCode) && guardType == null) {
                codeContinuity = option.getAssociatedMessage();
                guardType = type;
            }
            qrAllowed |= type == EAuthSessionGuardType.k_EAuthSessionGuardType_None
                    || type == EAuthSessionGuardType.k_EAuthSessionGuardType_DeviceConfirmation
                    || type == EAuthSessionGuardType.k_EAuthSessionGuardType_EmailConfirmation;
        }
        // Neither a code nor a confirmation path is offered, so neither prompting nor polling
        // could finish.
        if (guardType == null && !qrAllowed) throw new IOException("This account's Steam Guard method is not supported here.");
        // Steam's polling interval in seconds becomes milliseconds with a floor of one second: 5.0
        // gives 5000 ms, 0.5 gives 500 and is raised to 1000.
        long interval = Math.max(1000, (long) (authentication.getPollingInterval() * 1000F));
        // The deadline is checked only at the top of each round, so a round already running can
        // pass it by up to one interval plus the awaited calls.
        long expiry = System.nanoTime() + TimeUnit.SECONDS.toNanos(300);
        boolean codeNeeded = false;
        boolean codeSent = false;
        CompletableFuture<String> pendingCode = null;
        try {
            while (true) {
                if (System.nanoTime() >= expiry) throw new TimeoutException();
                // Asks the authenticator for a code only while none is outstanding and none has
                // been accepted; codeNeeded is true after a rejected code, telling it the previous
                // one was wrong.
                if (guardType != null && !codeSent && pendingCode == null) {
                    pendingCode = guardType == EAuthSessionGuardType.k_EAuthSessionGuardType_DeviceCode
                            ? guard.getDeviceCode(codeNeeded) : guard.getEmailCode(codeContinuity, codeNeeded);
                }
                String code = null;
                // The code future is waited on for at most one interval, so the session is still
                // polled while the user types; an unfinished future is kept for the next round.
                if (pendingCode != null && !codeSent) {
                    try {
                        code = pendingCode.get(interval, TimeUnit.MILLISECONDS);
                    } catch (TimeoutException ignored) {
                        // QR approval or a slower prompt may win between bounded polls.
                    }
                } else {
                    // After a code is accepted, or with no code path at all, each round just
                    // sleeps and polls.
                    Thread.sleep(interval);
                }
                if (code != null) {
                    status.show("Checking the Steam Guard code…");
                    try {
                        // Once the code is accepted, no more prompts are made and later rounds
                        // only poll.
                        await(authentication.sendSteamGuardCode(code, guardType), 45);
                        pendingCode = null;
                        codeSent = true;
                    } catch (AuthenticationException exception) {
                        EResult result = exception.getResult();
                        // Only a mismatched or invalid code is retried: the next round prompts
                        // again with codeNeeded set, and continue skips this round's poll; any
                        // other result ends sign-in.
                        if (result != EResult.TwoFactorCodeMismatch && result != EResult.InvalidLoginAuthCode) {
                            throw new IOException("Steam did not accept the Steam Guard code ("
                                    + result + "). Start the sign-in again.");
                        }
                        pendingCode = null;
                        codeNeeded = true;
                        continue;
                    }
                }
                // The poll result is null until the sign-in is approved or the code has taken
                // effect.
                AuthPollResult poll = await(authentication.pollAuthSessionStatus(), 45);
                if (poll != null) return poll;
            }
        } finally {
            // Cancels an outstanding prompt on return or on any exception, including the timeout.
            if (pendingCode != null) pendingCode.cancel(true);
        }
    }

    /**
     * Same connect-then-wait as login, followed by an anonymous logon instead of credentials.
     */
    public void anonymous() throws Exception {
        client.connect();
        await(connected, 45);
        client.getHandler(SteamUser.class).logOnAnonymous();
        if (await(loggedOn, 45) != EResult.OK) throw new IOException("Anonymous Steam connection failed");
    }

    /**
     * Bounded wait that cancels the future on timeout or interrupt; an ExecutionException is
     * unwrapped so callers see the original exception, such as the AuthenticationException that
     * waitForCodeOrApproval catches or ConnectionLost, while a non-Exception cause is wrapped in
     * an IOException.
     */
    public static <T> T await(CompletableFuture<T> future, int seconds) throws Exception {
        try {
            return future.get(seconds, TimeUnit.SECONDS);
        } catch (InterruptedException | TimeoutException exception) {
            future.cancel(true);
            throw exception;
        } catch (ExecutionException exception) {
            Throwable cause = exception.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            throw new IOException("Steam operation failed", cause);
        }
    }

    /** Asks Steam for the signed-in account's own persona: its name and avatar hash. */
    public PlayerProfile.SteamInfo ownProfile(int seconds) throws Exception {
        SteamID own = client.getSteamID();
        CompletableFuture<PersonaStateCallback> persona = new CompletableFuture<>();
        // A temporary subscription that completes only for this account's own ID and is closed by
        // try-with-resources once the wait ends, so other persona updates are ignored.
        try (Closeable subscription = callbacks.subscribe(PersonaStateCallback.class, callback -> {
            if (own.equals(callback.getFriendId())) persona.complete(callback);
        })) {
            // Requests only the name and presence flags for this single ID.
            client.getHandler(SteamFriends.class).requestFriendInfo(Collections.singletonList(own),
                    EClientPersonaStateFlag.code(EnumSet.of(EClientPersonaStateFlag.PlayerName,
                            EClientPersonaStateFlag.Presence)));
            PersonaStateCallback state = await(persona, seconds);
            PlayerProfile.SteamInfo info = new PlayerProfile.SteamInfo(own.convertToUInt64());
            info.name = state.getName();
            info.avatarHash = state.getAvatarHash();
            return info;
        }
    }

    /**
     * Results are cached only after a usable entry is found, so a failed lookup is retried on the
     * next call.
     */
    public KeyValue app(int id) throws Exception {
        KeyValue cached = appInfo.get(id);
        if (cached != null) return cached;
        // The app's PICS access token, or 0 when Steam returns none for this id.
        long access = await(apps.picsGetAccessTokens(id, null).toFuture(), 45)
                .getAppTokens().getOrDefault(id, 0L);
        AsyncJobMultiple.ResultSet<PICSProductInfoCallback> results =
                await(apps.picsGetProductInfo(new PICSRequest(id, access), null, false).toFuture(), 45);
        // A job that is incomplete or marked failed is rejected rather than searched.
        if (!results.getComplete() || results.getFailed()) throw new IOException("Steam app metadata was incomplete");
        for (PICSProductInfoCallback callback : results.getResults()) {
            PICSProductInfo info = callback.getApps().get(id);
            // Skips entries that report a missing token or carry no key-values.
            if (info != null && !info.isMissingToken() && !info.getKeyValues().getChildren().isEmpty()) {
                appInfo.put(id, info.getKeyValues());
                return info.getKeyValues();
            }
        }
        throw new IOException("Steam did not return app " + id + ". Check account ownership.");
    }

    /**
     * Resolves the manifest id and decryption key; returns null when no manifest id is given, the
     * depot entry has no public gid and names no depotfromapp.
     */
    public Depot depot(int appId, int depotId, long manifestId) throws Exception {
        int owning = appId;
        KeyValue info = app(owning).get("depots").get(Integer.toString(depotId));
        Set<Integer> visited = new HashSet<>();
        visited.add(owning);
        // With no explicit manifest and no public gid, follows depotfromapp to the app that
        // carries the shared depot; for example, depot 200 of app 100 with depotfromapp "300" is
        // read again from app 300's depot 200 entry.
        while (manifestId == 0
                && SteamCatalog.value(info.get("manifests").get("public").get("gid")).isEmpty()) {
            String shared = SteamCatalog.value(info.get("depotfromapp"));
            if (shared.isEmpty()) return null;
            owning = Integer.parseInt(shared);
            // Defensive bound: a pathological shared-depot cycle must fail instead of wedging.
            if (!visited.add(owning) || visited.size() > 8) throw new IOException("Cyclic shared Steam depot metadata");
            info = app(owning).get("depots").get(Integer.toString(depotId));
        }
        // The gid is parsed as unsigned, so ids above Long.MAX_VALUE are stored as negative longs.
        long manifest = manifestId == 0 ? Long.parseUnsignedLong(SteamCatalog.value(
                info.get("manifests").get("public").get("gid"))) : manifestId;
        // The key is requested with the caller's appId, while the returned Depot carries the app
        // where the manifest was found.
        DepotKeyCallback key = await(apps.getDepotDecryptionKey(depotId, appId).toFuture(), 45);
        if (key.getResult() != EResult.OK || key.getDepotKey().length != 32) {
            throw new IOException("Steam denied depot " + depotId + " (" + key.getResult()
                    + "). This account needs access to the game.");
        }
        return new Depot(owning, depotId, manifest, key.getDepotKey());
    }

    /**
     * Synchronized so concurrent first callers discover the list only once; a supplied or
     * discovered list is reused for the rest of the session.
     */
    public synchronized List<Server> servers(int appId) throws Exception {
        if (servers != null) return servers;
        ServiceMethodResponse response = await(directory.getServersForSteamPipe(
                CContentServerDirectory_GetServersForSteamPipe_Request.newBuilder()
                        .setCellId(client.getCellID() == null ? 0 : client.getCellID())
                        .setMaxServers(32).build()).toFuture(), 45);
        if (response.getResult() != EResult.OK) throw new IOException("Steam CDN discovery failed: " + response.getResult());
        servers = new ArrayList<>();
        for (var server : ((CContentServerDirectory_GetServersForSteamPipe_Response.Builder) response.getBody())
                .getServersList()) {
            // Drops proxies, China-only servers, types other than CDN and SteamCache, and servers
            // without HTTPS support.
            if (server.getUseAsProxy() || server.getSteamChinaOnly()
                    || (!server.getType().equals("CDN") && !server.getType().equals("SteamCache"))
                    || (!server.getHttpsSupport().equals("mandatory") && !server.getHttpsSupport().equals("optional"))) {
                continue;
            }
            // Prefers the virtual host name and always connects on port 443.
            String host = server.getVhost().isEmpty() ? server.getHost() : server.getVhost();
            if (!host.isEmpty()) servers.add(Server.fromHostAndPort(host, 443));
        }
        // An empty list is not kept, so the next call asks Steam again.
        if (servers.isEmpty()) { servers = null; throw new IOException("Steam returned no HTTPS content servers"); }
        return servers;
    }

    /**
     * Makes up to six attempts, starting at the last server that answered and moving to the next
     * on each ordinary failure; it sleeps 250, 500, 1000, 2000, 4000 and 4000 ms after failed
     * attempts, including the last one.
     */
    private <T> T fromCdn(Depot depot, CdnRequest<T> action, String message) throws Exception {
        List<Server> ordered = servers(depot.app);
        int offset = preferredContentServer.get();
        Throwable last = null;
        for (int attempt = 0; attempt < 6; attempt++) {
            check();
            // The offset is reduced modulo the list size, so rotation wraps around past the end of
            // the list.
            Server server = ordered.get(offset % ordered.size());
            String key = depot.app + ":" + depot.depot + ":" + server.getHost();
            boolean tokenCached = authTokens.containsKey(key);
            try {
                T result = action.run(server, authTokens.get(key));
                // Stores the index that worked so the next request starts on the same server.
                preferredContentServer.set(offset % ordered.size());
                return result;
                // A failed Steam content-server retry must be followed by the bounded
                // next attempt, not by terminating the worker.
            } catch (InterruptedException exception) {
                throw exception;
            } catch (Exception exception) {
                cdnRetries.incrementAndGet();
                // The first failure becomes the cause of the final exception, and later ones are
                // attached as suppressed.
                if (last == null) last = exception;
                else if (exception != last) last.addSuppressed(exception);
                // Failures that are not HTTP errors get status 0 and just move to the next server.
                int status = exception instanceof SteamKitWebRequestException
                        ? ((SteamKitWebRequestException) exception).getStatusCode() : 0;
                // A stale cached token and a fresh 403 deny consume disjoint branches:
                // after a successful refresh the next failure sees tokenCached=true and
                // invalidates that replacement token instead of touching deniedTokens.
                if (status == 403 && !tokenCached && !deniedTokens.contains(key)) {
                    try {
                        authTokens.put(key, token(depot, server));
                        continue;
                    } catch (InterruptedException tokenInterrupted) {
                        throw tokenInterrupted;
                    } catch (Exception tokenFailure) {
                        // Recording the denial stops further token requests for this key; the
                        // failure then rotates to another server as usual.
                        deniedTokens.add(key);
                        last.addSuppressed(tokenFailure);
                    }
                }
                // A 401 or 403 drops the cached token, so a later visit to this host may fetch a
                // fresh one unless the key is denied.
                if (status == 401 || status == 403) authTokens.remove(key);
                offset++;
                Thread.sleep(Math.min(4000, 250L << attempt));
            }
        }
        throw new IOException(message, last);
    }

    /**
     * Token scoped to the depot's app, depot and this host name, which matches the authTokens key
     * fromCdn uses.
     */
    private String token(Depot depot, Server server) throws Exception {
        ServiceMethodResponse response = await(directory.getCDNAuthToken(
                        CContentServerDirectory_GetCDNAuthToken_Request.newBuilder()
                                .setAppId(depot.app).setDepotId(depot.depot)
                                .setHostName(server.getHost()).build()).toFuture(), 30);
        if (response.getResult() != EResult.OK) {
            throw new IOException("Steam CDN authorization failed: " + response.getResult());
        }
        return ((CContentServerDirectory_GetCDNAuthToken_Response.Builder) response.getBody()).getToken();
    }

    /**
     * The manifest request code is fetched once, before any server is tried, and reused on every
     * CDN attempt.
     */
    public DepotManifest manifest(Depot depot) throws Exception {
        ServiceMethodResponse response = await(directory.getManifestRequestCode(
                CContentServerDirectory_GetManifestRequestCode_Request.newBuilder()
                        .setAppId(depot.app).setDepotId(depot.depot).setManifestId(depot.manifest)
                        .build()).toFuture(), 45);
        long code = ((CContentServerDirectory_GetManifestRequestCode_Response.Builder) response.getBody())
                .getManifestRequestCode();
        // A zero request code is treated like a denial even when the result is OK.
        if (response.getResult() != EResult.OK || code == 0) {
            throw new IOException("Steam denied this content manifest. Check game ownership and try again.");
        }
        return fromCdn(depot, (server, token) -> {
            DepotManifest result = await(cdn.downloadManifestFuture(
                    depot.depot, depot.manifest, code, server, depot.key, null, token), 80);
            // The result must have decrypted file names and match the requested depot and manifest
            // id; a mismatch counts as a failed attempt and moves to another server.
            if (result.getFilenamesEncrypted() || result.getDepotID() != depot.depot
                    || result.getManifestGID() != depot.manifest) {
                throw new IOException("Steam returned the wrong manifest or could not decrypt filenames");
            }
            return result;
        }, "Could not download the Steam manifest. Check the connection and retry.");
    }

    /**
     * Returns the chunk's decompressed bytes after length and hash checks; a failed check is
     * retried on another server through fromCdn.
     */
    public byte[] chunk(Depot depot, ChunkData chunk) throws Exception {
        return fromCdn(depot, (server, token) -> {
            // The buffer is large enough for either the compressed or the decompressed form of the
            // chunk.
            byte[] buffer = new byte[Math.max(chunk.getCompressedLength(), chunk.getUncompressedLength())];
            int length = await(cdn.downloadDepotChunkFuture(
                    depot.depot, chunk, server, buffer, depot.key, null, token), 80);
            // The returned length must equal the declared uncompressed length before the bytes are
            // trimmed and hashed.
            if (length != chunk.getUncompressedLength()) throw new IOException("Steam chunk length mismatch");
            byte[] result = Arrays.copyOf(buffer, length);
            if (!SteamTransfer.matchesChunk(chunk, result)) {
                throw new IOException("Steam chunk failed SHA-1 verification");
            }
            return result;
        }, "Steam content servers could not supply a verified chunk. Resume to retry.");
    }

    /**
     * Looks up a single item with children and tags; workshopDetails applies the envelope and
     * per-item checks.
     */
    public PublishedFileDetails workshop(int appId, long fileId) throws Exception {
        ServiceMethodResponse response = await(published.getDetails(CPublishedFile_GetDetails_Request.newBuilder()
                .setAppid(appId).addPublishedfileids(fileId)
                .setIncludechildren(true).setIncludetags(true).build()).toFuture(), 45);
        return workshopDetails(fileId, response.getResult(),
                ((CPublishedFile_GetDetails_Response.Builder) response.getBody()).getPublishedfiledetailsList());
    }

    /**
     * check() runs first so a closed or disconnected session fails before sending; only the
     * envelope result is checked, and per-item results, order and count are left to the caller.
     */
    public List<PublishedFileDetails> workshopBatch(int appId, List<Long> fileIds) throws Exception {
        check();
        ServiceMethodResponse response = await(published.getDetails(CPublishedFile_GetDetails_Request.newBuilder()
                .setAppid(appId).addAllPublishedfileids(fileIds)
                .setIncludechildren(true).setIncludetags(true).setShortDescription(true).build()).toFuture(), 60);
        if (response.getResult() != EResult.OK) {
            throw new IOException("Workshop lookup failed (Steam result " + response.getResult().code()
                    + ": " + response.getResult() + "). Resume to retry.");
        }
        return ((CPublishedFile_GetDetails_Response.Builder) response.getBody()).getPublishedfiledetailsList();
    }

    /**
     * Checks in order: envelope result, exactly one entry, FileNotFound, any other non-OK item
     * result, then that the returned id matches.
     */
    public static PublishedFileDetails workshopDetails(long fileId, EResult envelope, List<PublishedFileDetails> details)
            throws IOException {
        // Unsigned formatting keeps large ids readable: a fileId of -1 prints as
        // 18446744073709551615.
        String fileLabel = "Workshop item " + Long.toUnsignedString(fileId);
        if (envelope != EResult.OK) {
            throw new IOException(fileLabel + " lookup failed (Steam result " + envelope.code()
                    + ": " + envelope + "). Resume to retry.");
        }
        if (details.size() != 1) {
            throw new IOException("Steam returned incomplete details for " + fileLabel);
        }
        PublishedFileDetails result = details.get(0);
        if (result.getResult() == EResult.FileNotFound.code()) {
            throw new IOException(fileLabel + " was not found (Steam result 9: FileNotFound). Check the "
                    + "Workshop link and that the item is visible to this Steam account. Owning the "
                    + "game alone does not guarantee access to an item.");
        }
        if (result.getResult() != EResult.OK.code()) {
            throw new IOException(fileLabel + " lookup failed (Steam result " + result.getResult()
                    + "). Check the item's availability for this Steam account.");
        }
        if (result.getPublishedfileid() != fileId) {
            throw new IOException("Steam returned details for a different Workshop item; expected "
                    + Long.toUnsignedString(fileId));
        }
        return result;
    }

    /**
     * A close is reported as InterruptedException, so workers treat it like cancellation; a
     * disconnect or logoff is reported as ConnectionLost.
     */
    public void check() throws Exception {
        if (Thread.currentThread().isInterrupted() || closed) throw new InterruptedException();
        if (disconnected) throw new ConnectionLost();
    }

    @Override
    public void close() {
        // Setting closed first lets the callback loop and check() stop before the client and HTTP
        // calls are torn down.
        closed = true;
        client.disconnect();
        pump.interrupt();
        for (Closeable subscription : subscriptions) {
            // Failures closing a subscription are ignored so the HTTP calls and the CDN client are
            // still shut down.
            try { subscription.close(); } catch (IOException ignored) { }
        }
        http.dispatcher().cancelAll();
        cdn.close();
    }

    /**
     * An IOException subclass, so callers that catch IOException also catch it, while its own type
     * still marks a lost connection.
     */
    public static final class ConnectionLost extends IOException {
        public ConnectionLost() { super("Steam disconnected. Resume to reconnect."); }
    }
}
