package in.dragonbra.javasteam.util;

/** Stand-in for JavaSteam's Adler-32 as Steam computes chunk checksums: seeded with 0, not 1. */
public final class Adler32 {
    private Adler32() {
    }

    public static int calculate(byte[] data) {
        int a = 0;
        int b = 0;
        for (byte value : data) {
            a = (a + (value & 0xff)) % 65521;
            b = (b + a) % 65521;
        }
        return (b << 16) | a;
    }
}
