package in.dragonbra.javasteam.steam.handlers.steamapps;

import java.net.InetAddress;
import java.util.List;

/** Stand-in for JavaSteam's "game played" entry; the stand-in keeps the game, server and address. */
public class GamePlayedInfo {
    private final long steamIdGs;
    private final long gameId;
    private final int gamePort;
    private final InetAddress gameIpAddress;

    public GamePlayedInfo(long steamIdGs, long gameId, int deprecatedGameIpAddress, int gamePort, boolean isSecure,
                          byte[] token, String gameExtraInfo, byte[] gameDataBlob, int processId,
                          int streamingProviderId, int gameFlags, int ownerId, String vrHmdVendor,
                          String vrHmdModel, int launchOptionType, int primaryControllerType,
                          String primarySteamControllerSerial, int totalSteamControllerCount,
                          int totalNonSteamControllerCount, long controllerWorkshopFileId, int launchSource,
                          int vrHmdRuntime, InetAddress gameIpAddress, int controllerConnectionType,
                          int gameOsPlatform, int gameBuildId, int compatToolId, String compatToolCmd,
                          int compatToolBuildId, String betaName, int dlcContext, List<Integer> processIdList) {
        // Every constructor argument but these four is dropped, while JavaSteam's class keeps each
        // of them.
        this.steamIdGs = steamIdGs;
        this.gameId = gameId;
        this.gamePort = gamePort;
        this.gameIpAddress = gameIpAddress;
    }

    public long getSteamIdGs() {
        return steamIdGs;
    }

    public long getGameId() {
        return gameId;
    }

    public int getGamePort() {
        return gamePort;
    }

    public InetAddress getGameIpAddress() {
        return gameIpAddress;
    }
}
