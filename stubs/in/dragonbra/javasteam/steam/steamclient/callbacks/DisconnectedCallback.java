package in.dragonbra.javasteam.steam.steamclient.callbacks;

/** Stand-in for JavaSteam's callback: the connection to Steam failed or ended. */
public class DisconnectedCallback {
}
