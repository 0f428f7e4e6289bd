package in.dragonbra.javasteam.steam.handlers.steamauthticket.callback;

import in.dragonbra.javasteam.enums.EAuthSessionResponse;
import in.dragonbra.javasteam.types.SteamID;

/** Stand-in for JavaSteam's callback: a game server's validation of one of this client's tickets. */
public class TicketAuthCompleteCallback {
    private final int ticketCRC;
    private final SteamID steamID;
    private final EAuthSessionResponse authSessionResponse;

    public TicketAuthCompleteCallback(int ticketCRC, SteamID steamID, EAuthSessionResponse authSessionResponse) {
        this.ticketCRC = ticketCRC;
        this.steamID = steamID;
        this.authSessionResponse = authSessionResponse;
    }

    public int getTicketCRC() {
        return ticketCRC;
    }

    public SteamID getSteamID() {
        return steamID;
    }

    public EAuthSessionResponse getAuthSessionResponse() {
        return authSessionResponse;
    }
}
