package in.dragonbra.javasteam.steam.handlers.steamapps.callback;

import in.dragonbra.javasteam.steam.handlers.steamapps.PICSProductInfo;

import java.util.Map;

/** Stand-in for JavaSteam's reply to a product-info request: the apps found, by id. */
public class PICSProductInfoCallback {
    private final Map<Integer, PICSProductInfo> apps;

    public PICSProductInfoCallback(Map<Integer, PICSProductInfo> apps) {
        this.apps = apps;
    }

    public Map<Integer, PICSProductInfo> getApps() {
        return apps;
    }
}
