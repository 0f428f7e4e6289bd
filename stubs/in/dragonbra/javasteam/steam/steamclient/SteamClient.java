package in.dragonbra.javasteam.steam.steamclient;

import in.dragonbra.javasteam.handlers.ClientMsgHandler;
import in.dragonbra.javasteam.standin.SteamNetwork;
import in.dragonbra.javasteam.steam.authentication.SteamAuthentication;
import in.dragonbra.javasteam.steam.handlers.steamapps.SteamApps;
import in.dragonbra.javasteam.steam.handlers.steamfriends.SteamFriends;
import in.dragonbra.javasteam.steam.handlers.steamunifiedmessages.SteamUnifiedMessages;
import in.dragonbra.javasteam.steam.handlers.steamuser.SteamUser;
import in.dragonbra.javasteam.steam.steamclient.configuration.SteamConfiguration;
import in.dragonbra.javasteam.types.SteamID;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for JavaSteam's client: one connection to the stand-in Steam network (SteamNetwork), with
 * its handlers.
 */
public class SteamClient {
    private final Map<Class<?>, ClientMsgHandler> handlers = new ConcurrentHashMap<>();
    private final SteamNetwork network = new SteamNetwork();

    public SteamClient() {
        this(null);
    }

    /**
     * The configuration is ignored here, while JavaSteam's client takes its HTTP and connection
     * settings from it.
     */
    public SteamClient(SteamConfiguration configuration) {
        addHandler(new SteamUser());
        addHandler(new SteamApps());
        addHandler(new SteamFriends());
        addHandler(new SteamUnifiedMessages());
    }

    public <T> T getHandler(Class<T> type) {
        return type.cast(handlers.get(type));
    }

    public void addHandler(ClientMsgHandler handler) {
        handler.setup(this);
        handlers.put(handler.getClass(), handler);
    }

    public void connect() {
        network.connect();
    }

    public void disconnect() {
        network.disconnect();
    }

    public boolean isConnected() {
        return network.isConnected();
    }

    /**
     * Any connected client reports cell 0 here, while JavaSteam reports the cell Steam assigned.
     */
    public Integer getCellID() {
        return network.isConnected() ? 0 : null;
    }

    public SteamID getSteamID() {
        return network.steamId();
    }

    public SteamAuthentication getAuthentication() {
        return new SteamAuthentication(this);
    }

    /** The stand-in's side of this connection. */
    public SteamNetwork network() {
        return network;
    }
}
