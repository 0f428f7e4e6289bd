package in.dragonbra.javasteam.enums;

/** Stand-in for JavaSteam's friend relationships: only the one the stand-in reports. */
public enum EFriendRelationship {
    Friend(3);

    private final int code;

    EFriendRelationship(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }
}
