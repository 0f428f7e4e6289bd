package in.dragonbra.javasteam.steam.steamclient.configuration;

import okhttp3.OkHttpClient;

/** Stand-in for JavaSteam's configuration builder: only the HTTP client setting. */
public interface ISteamConfigurationBuilder {
    ISteamConfigurationBuilder withHttpClient(OkHttpClient httpClient);
}
