package in.dragonbra.javasteam.steam.handlers.steamapps.callback;

import in.dragonbra.javasteam.enums.EResult;

/** Stand-in for JavaSteam's reply to a depot key request. */
public class DepotKeyCallback {
    private final EResult result;
    private final byte[] depotKey;

    public DepotKeyCallback(EResult result, byte[] depotKey) {
        this.result = result;
        this.depotKey = depotKey;
    }

    public EResult getResult() {
        return result;
    }

    public byte[] getDepotKey() {
        return depotKey;
    }
}
