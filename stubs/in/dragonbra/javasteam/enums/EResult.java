package in.dragonbra.javasteam.enums;

/** Stand-in for JavaSteam's Steam result codes: only the results this project and the stand-in use. */
public enum EResult {
    OK(1), Fail(2), InvalidPassword(5), LoggedInElsewhere(6), FileNotFound(9), AccessDenied(15),
    InvalidLoginAuthCode(65), TwoFactorCodeMismatch(88);

    private final int code;

    EResult(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }
}
