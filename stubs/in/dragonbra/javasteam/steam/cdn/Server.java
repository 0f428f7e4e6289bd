package in.dragonbra.javasteam.steam.cdn;

/** Stand-in for JavaSteam's content server address. */
public class Server {
    private final String host;
    private final int port;

    private Server(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static Server fromHostAndPort(String host, int port) {
        return new Server(host, port);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
