package in.dragonbra.javasteam.standin;

import com.google.protobuf.ByteString;
import com.google.protobuf.UnknownFieldSet;

import in.dragonbra.javasteam.enums.EAuthSessionResponse;
import in.dragonbra.javasteam.enums.EClientPersonaStateFlag;
import in.dragonbra.javasteam.enums.EFriendRelationship;
import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverGameservers.CMsgClientGMSServerQuery;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverGameservers.CMsgGMSClientServerQueryResponse;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesContentsystemSteamclient.CContentServerDirectory_GetCDNAuthToken_Request;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesContentsystemSteamclient.CContentServerDirectory_GetCDNAuthToken_Response;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesContentsystemSteamclient.CContentServerDirectory_GetManifestRequestCode_Request;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesContentsystemSteamclient.CContentServerDirectory_GetManifestRequestCode_Response;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesContentsystemSteamclient.CContentServerDirectory_GetServersForSteamPipe_Request;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesContentsystemSteamclient.CContentServerDirectory_GetServersForSteamPipe_Response;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesContentsystemSteamclient.CContentServerDirectory_ServerInfo;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesPublishedfileSteamclient.CPublishedFile_GetDetails_Request;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesPublishedfileSteamclient.CPublishedFile_GetDetails_Response;
import in.dragonbra.javasteam.steam.handlers.steamapps.GamePlayedInfo;
import in.dragonbra.javasteam.steam.handlers.steamapps.PICSProductInfo;
import in.dragonbra.javasteam.steam.handlers.steamapps.PICSRequest;
import in.dragonbra.javasteam.steam.handlers.steamapps.callback.DepotKeyCallback;
import in.dragonbra.javasteam.steam.handlers.steamapps.callback.PICSProductInfoCallback;
import in.dragonbra.javasteam.steam.handlers.steamapps.callback.PICSTokensCallback;
import in.dragonbra.javasteam.steam.handlers.steamauthticket.TicketInfo;
import in.dragonbra.javasteam.steam.handlers.steamauthticket.callback.TicketAuthCompleteCallback;
import in.dragonbra.javasteam.steam.handlers.steamfriends.callback.FriendsListCallback;
import in.dragonbra.javasteam.steam.handlers.steamfriends.callback.PersonaStateCallback;
import in.dragonbra.javasteam.steam.handlers.steamuser.callback.LoggedOnCallback;
import in.dragonbra.javasteam.steam.handlers.steamuser.callback.PlayingSessionStateCallback;
import in.dragonbra.javasteam.steam.steamclient.callbacks.ConnectedCallback;
import in.dragonbra.javasteam.steam.steamclient.callbacks.DisconnectedCallback;
import in.dragonbra.javasteam.types.AsyncJobMultiple;
import in.dragonbra.javasteam.types.KeyValue;
import in.dragonbra.javasteam.types.SteamID;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.zip.CRC32;

/**
 * Stand-in for the Steam network, one client's connection to it: the logon state and the Steam side of
 * every request, answered from the folder named by the system property steam.standin (SteamFolder).
 * Without that folder, connecting fails as it does when Steam can't be reached.
 */
public final class SteamNetwork {
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(SteamNetwork::daemon);
    private static final ScheduledExecutorService LATER = Executors.newSingleThreadScheduledExecutor(SteamNetwork::daemon);
    private static final long ANONYMOUS = 0x01A0000000000000L;
    /** How long a game server takes to validate a ticket it was handed. */
    private static final long VALIDATION_MS = 300;

    private final List<Consumer<Object>> listeners = new CopyOnWriteArrayList<>();
    private final Set<Long> liveTickets = ConcurrentHashMap.newKeySet();
    private volatile SteamFolder folder;
    private volatile Properties account;
    private volatile SteamID steamId;
    private volatile List<GamePlayedInfo> playing = List.of();

    /** A request's work, which may fail. */
    public interface Call<T> {
        T run() throws Exception;
    }

    /** A service method's reply: Steam's result and the reply body. */
    public record Reply(EResult result, byte[] body) {
    }

    private static Thread daemon(Runnable task) {
        Thread thread = new Thread(task, "Steam stand-in");
        thread.setDaemon(true);
        return thread;
    }

    /** Runs call, handing a checked failure on inside a CompletionException, which futures unwrap. */
    public static <T> T unchecked(Call<T> call) {
        try {
            return call.run();
        } catch (RuntimeException failure) {
            throw failure;
        } catch (Exception failure) {
            throw new CompletionException(failure);
        }
    }

    private static <T> CompletableFuture<T> request(Call<T> call) {
        return CompletableFuture.supplyAsync(() -> unchecked(call), EXECUTOR);
    }

    public void listen(Consumer<Object> sink) {
        listeners.add(sink);
    }

    private void post(Object callback) {
        for (Consumer<Object> listener : listeners) listener.accept(callback);
    }

    public void connect() {
        EXECUTOR.execute(() -> {
            SteamFolder opened = SteamFolder.open();
            if (opened == null) {
                post(new DisconnectedCallback());
                return;
            }
            folder = opened;
            post(new ConnectedCallback());
        });
    }

    public synchronized void disconnect() {
        if (folder == null) return;
        folder = null;
        account = null;
        steamId = null;
        playing = List.of();
        liveTickets.clear();
        post(new DisconnectedCallback());
    }

    public boolean isConnected() {
        return folder != null;
    }

    public SteamID steamId() {
        return steamId;
    }

    /** The folder this connection reaches; fails as a lost connection does when not connected. */
    public SteamFolder folder() throws IOException {
        SteamFolder reached = folder;
        if (reached == null) throw new IOException("Not connected to Steam.");
        return reached;
    }

    public void logOn(String username, String accessToken) {
        EXECUTOR.execute(() -> {
            SteamFolder reached = folder;
            // A logon sent without a connection never reaches Steam, so no reply comes.
            if (reached == null) return;
            EResult result;
            try {
                Properties found = reached.account(username);
                result = found == null ? EResult.InvalidPassword
                        : reached.tokenValid(found, accessToken) ? EResult.OK : EResult.AccessDenied;
                if (result == EResult.OK) {
                    account = found;
                    steamId = new SteamID(SteamFolder.steamId(found));
                }
            } catch (Exception unreadable) {
                result = EResult.Fail;
            }
            post(new LoggedOnCallback(result));
            if (result == EResult.OK) {
                post(new PlayingSessionStateCallback(false));
                post(new FriendsListCallback());
            }
        });
    }

    public void logOnAnonymous() {
        EXECUTOR.execute(() -> {
            if (folder == null) return;
            account = null;
            steamId = new SteamID(ANONYMOUS);
            post(new LoggedOnCallback(EResult.OK));
        });
    }

    private boolean owns(int app) {
        Properties signedIn = account;
        return signedIn != null && SteamFolder.ids(signedIn.getProperty("apps")).contains((long) app);
    }

    /**
     * Whether this connection may read a depot of app: owners of the app, or of an app listing that
     * depot (a licence covers the depots its apps share), and anyone for the app's anonymous depots.
     */
    private boolean mayRead(SteamFolder reached, int app, int depot) throws IOException {
        if (steamId == null) return false;
        if (owns(app) || reached.anonymousDepots(app).contains((long) depot)) return true;
        Properties signedIn = account;
        if (signedIn != null) for (long owned : SteamFolder.ids(signedIn.getProperty("apps"))) {
            if (reached.listsDepot((int) owned, depot)) return true;
        }
        return false;
    }

    public CompletableFuture<PICSTokensCallback> accessTokens(Integer app) {
        return request(() -> {
            folder();
            Map<Integer, Long> tokens = new HashMap<>();
            if (app != null && owns(app)) tokens.put(app, SteamFolder.derive("pics", steamId, app));
            return new PICSTokensCallback(tokens);
        });
    }

    public CompletableFuture<AsyncJobMultiple.ResultSet<PICSProductInfoCallback>> productInfo(PICSRequest app) {
        return request(() -> {
            KeyValue info = folder().appInfo(app.getId());
            Map<Integer, PICSProductInfo> apps = new HashMap<>();
            if (info != null) apps.put(app.getId(), new PICSProductInfo(info, false));
            return new AsyncJobMultiple.ResultSet<>(true, false, List.of(new PICSProductInfoCallback(apps)));
        });
    }

    public CompletableFuture<DepotKeyCallback> depotKey(int depot, int app) {
        return request(() -> {
            SteamFolder reached = folder();
            return mayRead(reached, app, depot) ? new DepotKeyCallback(EResult.OK, reached.depotKey(depot))
                    : new DepotKeyCallback(EResult.AccessDenied, new byte[0]);
        });
    }

    public void gamesPlayed(List<GamePlayedInfo> games) {
        playing = List.copyOf(games);
    }

    public CompletableFuture<TicketInfo> authSessionTicket(int app) {
        return request(() -> {
            SteamFolder reached = folder();
            SteamID owner = steamId;
            if (owner == null || account == null) throw new IOException("Not signed in to Steam.");
            byte[] random = new byte[16];
            new SecureRandom().nextBytes(random);
            // The 32-byte ticket holds the SteamID, the app, 16 random bytes and the time in
            // seconds. It carries no Steam-signed ownership ticket, unlike a real session ticket.
            byte[] ticket = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN).putLong(owner.convertToUInt64())
                    .putInt(app).put(random).putInt((int) (System.currentTimeMillis() / 1000)).array();
            CRC32 crc = new CRC32();
            crc.update(ticket);
            long value = crc.getValue();
            liveTickets.add(value);
            LATER.schedule(() -> validate(reached, value, app, owner), VALIDATION_MS, TimeUnit.MILLISECONDS);
            return new TicketInfo(ticket, value, () -> liveTickets.remove(value));
        });
    }

    /**
     * The game server the client advertised validates the ticket: servers listed as secure need a VAC
     * check that can't run here, and the account must own the app.
     */
    private void validate(SteamFolder reached, long crc, int app, SteamID owner) {
        List<GamePlayedInfo> games = playing;
        if (!liveTickets.contains(crc) || games.isEmpty()) return;
        GamePlayedInfo game = games.get(0);
        EAuthSessionResponse response;
        try {
            response = reached.serverSecure(game.getGameIpAddress().getHostAddress() + ":" + game.getGamePort())
                    ? EAuthSessionResponse.VACCheckTimedOut
                    : owns(app) ? EAuthSessionResponse.OK : EAuthSessionResponse.NoLicenseOrExpired;
        } catch (IOException unreadable) {
            return;
        }
        post(new TicketAuthCompleteCallback((int) crc, owner, response));
    }

    public EFriendRelationship relationship(SteamID other) {
        Properties signedIn = account;
        if (signedIn == null) return null;
        // A non-friend gives null here, where JavaSteam's SteamFriends reports
        // EFriendRelationship.None.
        return SteamFolder.ids(signedIn.getProperty("friends")).contains(other.convertToUInt64())
                ? EFriendRelationship.Friend : null;
    }

    public void requestPersonas(List<SteamID> ids, int flags) {
        SteamFolder reached = folder;
        if (reached == null || steamId == null) return;
        EnumSet<EClientPersonaStateFlag> requested = EClientPersonaStateFlag.from(flags);
        List<SteamID> copy = List.copyOf(ids);
        EXECUTOR.execute(() -> {
            for (SteamID id : copy) {
                try {
                    Properties persona = reached.accountById(id.convertToUInt64());
                    if (persona == null) continue;
                    String name = requested.contains(EClientPersonaStateFlag.PlayerName)
                            ? persona.getProperty("persona", "") : null;
                    byte[] avatar = requested.contains(EClientPersonaStateFlag.Presence)
                            ? SteamFolder.unhex(persona.getProperty("avatar", "")) : null;
                    post(new PersonaStateCallback(id, requested, name, avatar));
                } catch (IOException unreadable) {
                    // An unreadable account file answers nothing, as an unknown account does.
                }
            }
        });
    }

    /** Answers a service method call ("Service.Method#1") with its result and serialized reply. */
    public CompletableFuture<Reply> call(String method, byte[] body) {
        return request(() -> {
            SteamFolder reached = folder();
            if (steamId == null) return new Reply(EResult.AccessDenied, new byte[0]);
            switch (method) {
                case "ContentServerDirectory.GetServersForSteamPipe#1": {
                    var query = CContentServerDirectory_GetServersForSteamPipe_Request.parseFrom(body);
                    var reply = CContentServerDirectory_GetServersForSteamPipe_Response.newBuilder();
                    // One host is returned whatever the request's cell id, and whatever
                    // max_servers is above zero, while Steam picks servers by cell and can return
                    // up to max_servers of them.
                    if (query.getMaxServers() > 0) {
                        reply.addServers(CContentServerDirectory_ServerInfo.newBuilder().setType("CDN")
                                .setHttpsSupport("mandatory").setHost(reached.contentHost()));
                    }
                    return new Reply(EResult.OK, reply.build().toByteArray());
                }
                case "ContentServerDirectory.GetCDNAuthToken#1": {
                    var query = CContentServerDirectory_GetCDNAuthToken_Request.parseFrom(body);
                    if (!mayRead(reached, query.getAppId(), query.getDepotId())) {
                        return new Reply(EResult.AccessDenied, new byte[0]);
                    }
                    return new Reply(EResult.OK, CContentServerDirectory_GetCDNAuthToken_Response.newBuilder()
                            .setToken(reached.cdnToken(query.getDepotId(), query.getHostName())).build().toByteArray());
                }
                case "ContentServerDirectory.GetManifestRequestCode#1": {
                    var query = CContentServerDirectory_GetManifestRequestCode_Request.parseFrom(body);
                    if (!mayRead(reached, query.getAppId(), query.getDepotId())) {
                        return new Reply(EResult.AccessDenied, new byte[0]);
                    }
                    return new Reply(EResult.OK, CContentServerDirectory_GetManifestRequestCode_Response.newBuilder()
                            .setManifestRequestCode(reached.requestCode(query.getDepotId(), query.getManifestId()))
                            .build().toByteArray());
                }
                case "PublishedFile.GetDetails#1": {
                    var query = CPublishedFile_GetDetails_Request.parseFrom(body);
                    return new Reply(EResult.OK, CPublishedFile_GetDetails_Response.newBuilder()
                            .addAllPublishedfiledetails(reached.details(query.getPublishedfileidsList(),
                                    query.getIncludechildren(), query.getIncludetags()))
                            .build().toByteArray());
                }
                case "GameServers.MasterServerQuery#1": {
                    // The query travels as unknown field 2 of the outer message, the reply as field 1.
                    List<ByteString> inner = CMsgClientGMSServerQuery.parseFrom(body).getUnknownFields()
                            .getField(2).getLengthDelimitedList();
                    CMsgGMSClientServerQueryResponse reply = inner.size() == 1
                            ? reached.serverQuery(CMsgClientGMSServerQuery.parseFrom(inner.get(0)))
                            : CMsgGMSClientServerQueryResponse.newBuilder().setError("Malformed query").build();
                    return new Reply(EResult.OK, CMsgClientGMSServerQuery.newBuilder()
                            .setUnknownFields(UnknownFieldSet.newBuilder().addField(1, UnknownFieldSet.Field
                                    .newBuilder().addLengthDelimited(reply.toByteString()).build()).build())
                            .build().toByteArray());
                }
                default:
                    return new Reply(EResult.Fail, new byte[0]);
            }
        });
    }
}
