package in.dragonbra.javasteam.util;

import java.io.IOException;

/** Stand-in for JavaSteam's failed content-server request, carrying the HTTP status. */
public class SteamKitWebRequestException extends IOException {
    private final int statusCode;

    public SteamKitWebRequestException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
