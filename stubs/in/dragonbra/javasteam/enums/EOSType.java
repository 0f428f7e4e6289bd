package in.dragonbra.javasteam.enums;

/** Stand-in for JavaSteam's client operating system types. */
public enum EOSType {
    /**
     * No numeric code here, unlike JavaSteam's.
     */
    AndroidUnknown
}
