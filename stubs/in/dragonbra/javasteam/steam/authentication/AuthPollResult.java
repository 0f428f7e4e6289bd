package in.dragonbra.javasteam.steam.authentication;

/** Stand-in for JavaSteam's finished sign-in: the account name and its refresh token. */
public class AuthPollResult {
    private final String accountName;
    private final String refreshToken;

    /**
     * Unlike JavaSteam's poll result, this carries no access token or new guard data.
     */
    public AuthPollResult(String accountName, String refreshToken) {
        this.accountName = accountName;
        this.refreshToken = refreshToken;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
