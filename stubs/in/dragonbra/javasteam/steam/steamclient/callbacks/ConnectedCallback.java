package in.dragonbra.javasteam.steam.steamclient.callbacks;

/** Stand-in for JavaSteam's callback: the client reached Steam. */
public class ConnectedCallback {
}
