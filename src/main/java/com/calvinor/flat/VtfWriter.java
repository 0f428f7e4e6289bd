package com.calvinor.flat;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Writes a single-frame uncompressed VTF texture. */
final class VtfWriter {
    static final int HEADER_SIZE = 80;
    static final int FLAGS = 0x230C; // clamp S/T + no mips + no LOD + eight-bit alpha
    static final int FORMAT_RGBA8888 = 0;

    private VtfWriter() {}

    /** Wraps RGBA8888 pixel bytes in a version 7.2 VTF with an 80-byte header. */
    public static byte[] rgba8888(int width, int height, byte[] rgba) {
        // Sizes must fit the unsigned 16-bit header fields.
        if (width <= 0 || height <= 0 || width > 0xFFFF || height > 0xFFFF) {
            throw new IllegalArgumentException("Bad VTF size " + width + "x" + height);
        }
        if (rgba.length != width * height * 4) {
            throw new IllegalArgumentException(
                    "Expected " + width * height * 4 + " bytes of RGBA, got " + rgba.length);
        }

        ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE + rgba.length)
                .order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(new byte[]{'V', 'T', 'F', 0});
        // Version 7.2 has no resource table, so VtfPreview reads pixels straight after the 80-byte
        // header.
        buffer.putInt(7).putInt(2);
        buffer.putInt(HEADER_SIZE);
        buffer.putShort((short) width).putShort((short) height);
        buffer.putInt(FLAGS);
        buffer.putShort((short) 1); // One frame.
        buffer.putShort((short) 0); // First frame.
        buffer.putInt(0);           // Padding
        buffer.putFloat(0.5f).putFloat(0.5f).putFloat(0.5f); // Neutral reflectivity.
        buffer.putInt(0);           // Padding
        buffer.putFloat(1f);        // Bumpmap scale.
        buffer.putInt(FORMAT_RGBA8888);
        // With one level, VtfPreview skips no mips before the image.
        buffer.put((byte) 1);       // One mipmap level.
        buffer.putInt(-1);          // No low-resolution thumbnail format.
        // A 0x0 thumbnail means VtfPreview skips no thumbnail bytes.
        buffer.put((byte) 0).put((byte) 0); // Low-resolution thumbnail size.
        buffer.putShort((short) 1); // Depth of one.
        ((Buffer) buffer).position(HEADER_SIZE);
        // Header bytes after the depth field stay zero from allocate, and pixels start exactly at
        // HEADER_SIZE.
        buffer.put(rgba);
        return buffer.array();
    }

    /** Builds an UnlitGeneric material drawn over everything with vertex color and alpha. */
    public static String touchVmt(String texturePath) {
        return "\"UnlitGeneric\"\n{\n"
                + "\t\"$basetexture\" \"" + texturePath + "\"\n"
                + "\t\"$translucent\" \"1\"\n"
                + "\t\"$ignorez\" \"1\"\n"
                + "\t\"$vertexcolor\" \"1\"\n"
                + "\t\"$vertexalpha\" \"1\"\n"
                + "}\n";
    }
}
