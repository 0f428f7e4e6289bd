package in.dragonbra.javasteam.enums;

/** Stand-in for JavaSteam's depot manifest file flags. */
public enum EDepotFileFlag {
    /**
     * These constants carry no bit codes and there is no code() or from() here, unlike
     * JavaSteam's.
     */
    Directory, Symlink
}
