package in.dragonbra.javasteam.steam.handlers.steamfriends.callback;

/** Stand-in for JavaSteam's callback: the friends list arrived or changed. */
public class FriendsListCallback {
}
