package in.dragonbra.javasteam.steam.handlers.steamapps;

import in.dragonbra.javasteam.enums.EOSType;
import in.dragonbra.javasteam.handlers.ClientMsgHandler;
import in.dragonbra.javasteam.steam.handlers.steamapps.callback.DepotKeyCallback;
import in.dragonbra.javasteam.steam.handlers.steamapps.callback.PICSProductInfoCallback;
import in.dragonbra.javasteam.steam.handlers.steamapps.callback.PICSTokensCallback;
import in.dragonbra.javasteam.types.AsyncJobMultiple;
import in.dragonbra.javasteam.types.AsyncJobSingle;

import java.util.List;

/** Stand-in for JavaSteam's apps handler: app info, access tokens, depot keys and the game played. */
public class SteamApps extends ClientMsgHandler {
    /**
     * The package arguments, metaDataOnly and clientOsType in these methods are ignored, whereas
     * JavaSteam sends them to Steam in its requests.
     */
    public AsyncJobSingle<PICSTokensCallback> picsGetAccessTokens(Integer app, Integer pkg) {
        return new AsyncJobSingle<>(client.network().accessTokens(app));
    }

    public AsyncJobMultiple<PICSProductInfoCallback> picsGetProductInfo(PICSRequest app, PICSRequest pkg,
                                                                       boolean metaDataOnly) {
        return new AsyncJobMultiple<>(client.network().productInfo(app));
    }

    public AsyncJobSingle<DepotKeyCallback> getDepotDecryptionKey(int depotId, int appId) {
        return new AsyncJobSingle<>(client.network().depotKey(depotId, appId));
    }

    public void notifyGamesPlayed(List<GamePlayedInfo> gamesPlayed, EOSType clientOsType) {
        client.network().gamesPlayed(gamesPlayed);
    }
}
