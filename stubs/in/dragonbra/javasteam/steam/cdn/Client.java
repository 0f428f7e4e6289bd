package in.dragonbra.javasteam.steam.cdn;

import in.dragonbra.javasteam.standin.SteamFolder;
import in.dragonbra.javasteam.standin.SteamNetwork;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;
import in.dragonbra.javasteam.types.ChunkData;
import in.dragonbra.javasteam.types.DepotManifest;

import java.util.concurrent.CompletableFuture;

/**
 * Stand-in for JavaSteam's content (CDN) client: manifests and chunks are served from the depot file
 * trees of the stand-in folder (SteamFolder), checked against the request code, depot key and CDN token.
 */
public class Client implements AutoCloseable {
    private volatile boolean closed;

    public Client(SteamClient client) {
    }

    /**
     * The proxy argument is ignored in both downloads, whereas JavaSteam routes the request
     * through the proxy server when one is given.
     */
    public CompletableFuture<DepotManifest> downloadManifestFuture(int depotId, long manifestId, long requestCode,
                                                                   Server server, byte[] depotKey, Server proxy,
                                                                   String cdnAuthToken) {
        return CompletableFuture.supplyAsync(() -> SteamNetwork.unchecked(() -> {
            if (closed) throw new IllegalStateException("The content client is closed.");
            return SteamFolder.reach().manifest(depotId, manifestId, requestCode, depotKey, server.getHost(),
                    cdnAuthToken);
        }), SteamNetwork.EXECUTOR);
    }

    public CompletableFuture<Integer> downloadDepotChunkFuture(int depotId, ChunkData chunk, Server server,
                                                               byte[] destination, byte[] depotKey, Server proxy,
                                                               String cdnAuthToken) {
        return CompletableFuture.supplyAsync(() -> SteamNetwork.unchecked(() -> {
            if (closed) throw new IllegalStateException("The content client is closed.");
            return SteamFolder.reach().chunk(depotId, chunk, destination, depotKey, server.getHost(), cdnAuthToken);
        }), SteamNetwork.EXECUTOR);
    }

    @Override
    public void close() {
        closed = true;
    }
}
