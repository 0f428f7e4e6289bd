package in.dragonbra.javasteam.steam.authentication;

/** Stand-in for JavaSteam's credentials for a new sign-in session. */
public class AuthSessionDetails {
    public String username;
    public String password;
    public boolean persistentSession;
    public String deviceFriendlyName;
    public IAuthenticator authenticator;
}
