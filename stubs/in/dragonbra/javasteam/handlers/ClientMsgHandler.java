package in.dragonbra.javasteam.handlers;

import in.dragonbra.javasteam.steam.steamclient.SteamClient;

/** Stand-in for JavaSteam's handler base: a part of the client that talks to Steam for one area. */
public abstract class ClientMsgHandler {
    /**
     * No abstract handleMsg is declared here, unlike JavaSteam's base.
     */
    protected SteamClient client;

    public void setup(SteamClient client) {
        this.client = client;
    }
}
