package in.dragonbra.javasteam.steam.handlers.steamfriends;

import in.dragonbra.javasteam.enums.EFriendRelationship;
import in.dragonbra.javasteam.handlers.ClientMsgHandler;
import in.dragonbra.javasteam.types.SteamID;

import java.util.List;

/** Stand-in for JavaSteam's friends handler: relationships and persona requests. */
public class SteamFriends extends ClientMsgHandler {
    public EFriendRelationship getFriendRelationship(SteamID steamID) {
        return client.network().relationship(steamID);
    }

    public void requestFriendInfo(List<SteamID> steamIdList, int requestedInfo) {
        client.network().requestPersonas(steamIdList, requestedInfo);
    }
}
