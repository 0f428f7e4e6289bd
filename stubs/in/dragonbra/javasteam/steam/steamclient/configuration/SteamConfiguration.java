package in.dragonbra.javasteam.steam.steamclient.configuration;

import java.util.function.Consumer;

import okhttp3.OkHttpClient;

/** Stand-in for JavaSteam's client configuration; the stand-in's network needs no HTTP, so it is only kept. */
public class SteamConfiguration {
    /**
     * Null unless the configurator sets it; JavaSteam falls back to a default OkHttpClient.
     */
    private OkHttpClient httpClient;

    private SteamConfiguration() {
    }

    public static SteamConfiguration create(Consumer<ISteamConfigurationBuilder> configurator) {
        SteamConfiguration configuration = new SteamConfiguration();
        configurator.accept(new ISteamConfigurationBuilder() {
            @Override
            public ISteamConfigurationBuilder withHttpClient(OkHttpClient httpClient) {
                configuration.httpClient = httpClient;
                return this;
            }
        });
        return configuration;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }
}
