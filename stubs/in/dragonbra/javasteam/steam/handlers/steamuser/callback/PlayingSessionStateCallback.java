package in.dragonbra.javasteam.steam.handlers.steamuser.callback;

/** Stand-in for JavaSteam's callback: whether another session of the account blocks playing. */
public class PlayingSessionStateCallback {
    private final boolean playingBlocked;

    public PlayingSessionStateCallback(boolean playingBlocked) {
        this.playingBlocked = playingBlocked;
    }

    public boolean isPlayingBlocked() {
        return playingBlocked;
    }
}
