package in.dragonbra.javasteam.steam.handlers.steamapps;

/** Stand-in for JavaSteam's product-info request: an app id and its access token. */
public class PICSRequest {
    private final int id;
    private final long accessToken;

    public PICSRequest(int id, long accessToken) {
        this.id = id;
        this.accessToken = accessToken;
    }

    public int getId() {
        return id;
    }

    public long getAccessToken() {
        return accessToken;
    }
}
