package in.dragonbra.javasteam.steam.handlers.steamuser;

import in.dragonbra.javasteam.enums.EOSType;

/** Stand-in for JavaSteam's logon details: account name and the access (refresh) token. */
public class LogOnDetails {
    private String username;
    private String accessToken;
    private boolean shouldRememberPassword;
    private Integer loginID;
    /**
     * Never set here, so it stays null, whereas JavaSteam's details default it to the detected OS
     * type.
     */
    private EOSType clientOSType;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setShouldRememberPassword(boolean shouldRememberPassword) {
        this.shouldRememberPassword = shouldRememberPassword;
    }

    public void setLoginID(Integer loginID) {
        this.loginID = loginID;
    }

    public EOSType getClientOSType() {
        return clientOSType;
    }
}
