package in.dragonbra.javasteam.types;

/** Stand-in for JavaSteam's Steam account id, held as its 64-bit form. */
public class SteamID {
    private final long id;

    public SteamID(long id) {
        this.id = id;
    }

    public long convertToUInt64() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SteamID && ((SteamID) other).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        // Prints the bare 64-bit number, while JavaSteam prints the Steam3 form.
        return Long.toUnsignedString(id);
    }
}
