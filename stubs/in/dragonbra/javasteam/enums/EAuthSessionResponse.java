package in.dragonbra.javasteam.enums;

/** Stand-in for JavaSteam's game-server ticket validation results. */
public enum EAuthSessionResponse {
    OK, NoLicenseOrExpired, VACBanned, LoggedInElseWhere, VACCheckTimedOut
}
