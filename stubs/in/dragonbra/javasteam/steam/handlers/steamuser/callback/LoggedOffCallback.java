package in.dragonbra.javasteam.steam.handlers.steamuser.callback;

import in.dragonbra.javasteam.enums.EResult;

/** Stand-in for JavaSteam's callback: Steam signed the client out, with the reason. */
public class LoggedOffCallback {
    private final EResult result;

    public LoggedOffCallback(EResult result) {
        this.result = result;
    }

    public EResult getResult() {
        return result;
    }
}
