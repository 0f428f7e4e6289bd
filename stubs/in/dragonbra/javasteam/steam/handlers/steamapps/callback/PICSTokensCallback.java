package in.dragonbra.javasteam.steam.handlers.steamapps.callback;

import java.util.Map;

/** Stand-in for JavaSteam's reply to an access-token request: a token per app granted. */
public class PICSTokensCallback {
    private final Map<Integer, Long> appTokens;

    public PICSTokensCallback(Map<Integer, Long> appTokens) {
        this.appTokens = appTokens;
    }

    public Map<Integer, Long> getAppTokens() {
        return appTokens;
    }
}
