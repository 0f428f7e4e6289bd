package in.dragonbra.javasteam.steam.authentication;

import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.standin.SteamNetwork;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;

import java.util.Properties;
import java.util.concurrent.CompletableFuture;

/** Stand-in for JavaSteam's sign-in service: checks the account's password in the stand-in folder. */
public class SteamAuthentication {
    private final SteamClient client;

    public SteamAuthentication(SteamClient client) {
        this.client = client;
    }

    public CompletableFuture<CredentialsAuthSession> beginAuthSessionViaCredentials(AuthSessionDetails details) {
        String username = details.username;
        String password = details.password;
        return CompletableFuture.supplyAsync(() -> SteamNetwork.unchecked(() -> {
            Properties account = client.network().folder().account(username);
            // The password is compared as plain text against the account's stored "password"
            // property, whereas the library sends it encrypted to Steam's servers.
            if (account == null || password == null || !password.equals(account.getProperty("password"))) {
                throw new AuthenticationException("Wrong account name or password", EResult.InvalidPassword);
            }
            return new CredentialsAuthSession(client.network().folder(), username, account);
        }), SteamNetwork.EXECUTOR);
    }
}
