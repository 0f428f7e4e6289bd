package in.dragonbra.javasteam.steam.handlers.steamuser;

import in.dragonbra.javasteam.handlers.ClientMsgHandler;

/** Stand-in for JavaSteam's user handler: logs on with a token, or anonymously. */
public class SteamUser extends ClientMsgHandler {
    public void logOn(LogOnDetails details) {
        // Unlike JavaSteam, empty credentials do not throw here.
        client.network().logOn(details.getUsername(), details.getAccessToken());
    }

    public void logOnAnonymous() {
        client.network().logOnAnonymous();
    }
}
