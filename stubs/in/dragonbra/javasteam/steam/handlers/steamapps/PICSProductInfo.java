package in.dragonbra.javasteam.steam.handlers.steamapps;

import in.dragonbra.javasteam.types.KeyValue;

/** Stand-in for JavaSteam's product info of one app: its app info key values. */
public class PICSProductInfo {
    private final KeyValue keyValues;
    private final boolean missingToken;

    public PICSProductInfo(KeyValue keyValues, boolean missingToken) {
        this.keyValues = keyValues;
        this.missingToken = missingToken;
    }

    public boolean isMissingToken() {
        return missingToken;
    }

    public KeyValue getKeyValues() {
        return keyValues;
    }
}
