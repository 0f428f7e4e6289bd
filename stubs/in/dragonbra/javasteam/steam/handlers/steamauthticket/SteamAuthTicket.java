package in.dragonbra.javasteam.steam.handlers.steamauthticket;

import in.dragonbra.javasteam.handlers.ClientMsgHandler;

import java.util.concurrent.CompletableFuture;

/** Stand-in for JavaSteam's auth ticket handler: game session tickets for joining servers. */
public class SteamAuthTicket extends ClientMsgHandler {
    public CompletableFuture<TicketInfo> getAuthSessionTicket(int appId) {
        return client.network().authSessionTicket(appId);
    }
}
