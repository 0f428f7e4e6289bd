package in.dragonbra.javasteam.enums;

import java.util.EnumSet;

/** Stand-in for JavaSteam's persona request flags, sent to Steam as one bit mask. */
public enum EClientPersonaStateFlag {
    PlayerName(2), Presence(16);

    private final int code;

    EClientPersonaStateFlag(int code) {
        this.code = code;
    }

    public static int code(EnumSet<EClientPersonaStateFlag> flags) {
        int mask = 0;
        for (EClientPersonaStateFlag flag : flags) mask |= flag.code;
        return mask;
    }

    public static EnumSet<EClientPersonaStateFlag> from(int mask) {
        EnumSet<EClientPersonaStateFlag> flags = EnumSet.noneOf(EClientPersonaStateFlag.class);
        // Mask bits of flags this stub lacks are dropped, so a mask holding only Status (1) gives
        // an empty set, where JavaSteam would give Status.
        for (EClientPersonaStateFlag flag : values()) if ((mask & flag.code) != 0) flags.add(flag);
        return flags;
    }
}
