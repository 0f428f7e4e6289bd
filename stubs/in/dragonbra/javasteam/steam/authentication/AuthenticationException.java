package in.dragonbra.javasteam.steam.authentication;

import in.dragonbra.javasteam.enums.EResult;

/** Stand-in for JavaSteam's sign-in failure, with Steam's result. */
public class AuthenticationException extends Exception {
    private final EResult result;

    public AuthenticationException(String message, EResult result) {
        super(message + " (" + result + ")");
        this.result = result;
    }

    public EResult getResult() {
        return result;
    }
}
