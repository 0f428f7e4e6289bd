package in.dragonbra.javasteam.steam.authentication;

import java.util.concurrent.CompletableFuture;

/** Stand-in for JavaSteam's Steam Guard prompt, implemented by the app. */
public interface IAuthenticator {
    CompletableFuture<String> getDeviceCode(boolean previousCodeWasIncorrect);

    CompletableFuture<String> getEmailCode(String email, boolean previousCodeWasIncorrect);

    CompletableFuture<Boolean> acceptDeviceConfirmation();
}
