/*
 * Keeps only four fields; JavaSteam's callback also carries state, game and other persona data.
 */
package in.dragonbra.javasteam.steam.handlers.steamfriends.callback;

import in.dragonbra.javasteam.enums.EClientPersonaStateFlag;
import in.dragonbra.javasteam.types.SteamID;

import java.util.EnumSet;

/** Stand-in for JavaSteam's callback: one account's persona (name, avatar hash) as requested. */
public class PersonaStateCallback {
    private final SteamID friendId;
    private final EnumSet<EClientPersonaStateFlag> statusFlags;
    private final String name;
    private final byte[] avatarHash;

    public PersonaStateCallback(SteamID friendId, EnumSet<EClientPersonaStateFlag> statusFlags, String name,
                                byte[] avatarHash) {
        this.friendId = friendId;
        this.statusFlags = statusFlags;
        this.name = name;
        this.avatarHash = avatarHash;
    }

    public SteamID getFriendId() {
        return friendId;
    }

    public EnumSet<EClientPersonaStateFlag> getStatusFlags() {
        return statusFlags;
    }

    public String getName() {
        return name;
    }

    public byte[] getAvatarHash() {
        return avatarHash;
    }
}
