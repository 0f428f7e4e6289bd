/*
 * Decodes a VTF byte array into packed ARGB pixels for a preview. decode first checks the
 * signature and the fixed header fields. It then finds the start of the full-size image, either
 * from the resource list or by skipping past the thumbnail and the smaller mip levels. Finally it
 * either copies four-byte pixels or expands 4×4 compressed blocks, with imageBytes sizing each
 * stored image and rgb565 and mix building each block's palette.
 */
package com.calvinor.flat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Decoder for the VTF subset written by {@link VtfWriter} plus common DXT previews. */
final class VtfPreview {
    final int width;
    final int height;
    /**
     * Row-major, index y * width + x, each entry alpha << 24 | red << 16 | green << 8 | blue.
     */
    final int[] pixels;

    private VtfPreview(int width, int height) {
        this.width = width;
        this.height = height;
        // decode caps both sides at 1024, so this product is at most 1048576 and cannot overflow.
        pixels = new int[width * height];
    }

    public static VtfPreview decode(byte[] data) throws IOException {
        // The 64-byte minimum keeps every fixed-offset header read, up to byte 62, inside the
        // array.
        if (data.length < 64 || data[0] != 'V' || data[1] != 'T' || data[2] != 'F'
                || data[3] != 0) {
            throw new IOException("Invalid VTF preview.");
        }

        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int majorVersion = buffer.getInt(4);
        int minorVersion = buffer.getInt(8);
        int headerSize = buffer.getInt(12);
        // Masking turns the signed short into an unsigned 0..65535 value.
        int width = buffer.getShort(16) & 0xFFFF;
        int height = buffer.getShort(18) & 0xFFFF;
        int frames = buffer.getShort(24) & 0xFFFF;
        int format = buffer.getInt(52);
        int mipmaps = data[56] & 0xFF;
        if (majorVersion != 7 || minorVersion < 1 || minorVersion > 5 || headerSize < 64
                || headerSize > data.length || width < 1 || height < 1 || width > 1024
                || height > 1024 || frames != 1 || mipmaps < 1 || mipmaps > 11) {
            throw new IOException("Unsupported VTF preview.");
        }

        int offset = headerSize;
        boolean foundHighResData = false;
        if (minorVersion >= 3 && headerSize >= 80) {
            int resources = buffer.getInt(68);
            // Resource entries are 8 bytes each from byte 80, so the count must fit inside the
            // header; a 96-byte header allows (96 - 80) / 8 = 2 entries.
            if (resources < 0 || resources > (headerSize - 80) / 8) {
                throw new IOException("Invalid VTF resources.");
            }
            for (int i = 0; i < resources; i++) {
                int entry = 80 + i * 8;
                // Only the low 24 bits of the tag are compared, and if several entries match, the
                // last one's offset wins.
                if ((buffer.getInt(entry) & 0xFFFFFF) == 0x30) {
                    offset = buffer.getInt(entry + 4);
                    foundHighResData = true;
                }
            }
        }
        if (!foundHighResData) {
            // The thumbnail is skipped only when both sizes are nonzero; an unsupported thumbnail
            // format makes imageBytes throw.
            int thumbWidth = data[61] & 0xFF;
            int thumbHeight = data[62] & 0xFF;
            if (thumbWidth > 0 && thumbHeight > 0) {
                offset += imageBytes(thumbWidth, thumbHeight, buffer.getInt(57));
            }
        }
        // Smaller levels are stored before the full-size one, smallest first; for 64×64 format 0
        // with 3 mipmaps this adds 16*16*4 = 1024, then 32*32*4 = 4096.
        for (int level = mipmaps - 1; level > 0; level--) {
            offset += imageBytes(Math.max(1, width >> level),
                    Math.max(1, height >> level), format);
        }

        int expectedBytes = imageBytes(width, height, format);
        // Comparing against data.length - expectedBytes avoids overflowing offset + expectedBytes,
        // and the lower bound rejects resource offsets that point into the header.
        if (offset < headerSize || offset > data.length - expectedBytes) {
            throw new IOException("Truncated VTF preview.");
        }

        VtfPreview preview = new VtfPreview(width, height);
        if (format == 0 || format == 12) {
            for (int i = 0; i < preview.pixels.length; i++) {
                int source = offset + i * 4;
                // Format 0 stores R,G,B,A and format 12 stores B,G,R,A, so only the red and blue
                // positions swap.
                int red = data[source + (format == 0 ? 0 : 2)] & 0xFF;
                int green = data[source + 1] & 0xFF;
                int blue = data[source + (format == 0 ? 2 : 0)] & 0xFF;
                int alpha = data[source + 3] & 0xFF;
                preview.pixels[i] = alpha << 24 | red << 16 | green << 8 | blue;
            }
            return preview;
        }

        // Blocks are read in row order with offset advancing per block; edge blocks are decoded
        // whole and clipped when written.
        for (int y = 0; y < height; y += 4) {
            for (int x = 0; x < width; x += 4) {
                int[] alphas = new int[8];
                // 48 bits holding one 3-bit alpha index per pixel, pixel 0 in the lowest bits.
                long alphaIndices = 0;
                // Start of the color part of this block; DXT5 puts 8 alpha bytes before it.
                int block = offset;
                if (format == 15) {
                    alphas[0] = data[offset] & 0xFF;
                    alphas[1] = data[offset + 1] & 0xFF;
                    for (int i = 0; i < 6; i++) {
                        alphaIndices |= (long) (data[offset + 2 + i] & 0xFF) << (i * 8);
                    }
                    // Endpoints 255 and 0 give six interpolated values, the first being 6*255/7 =
                    // 218; otherwise four values are interpolated and indices 6 and 7 mean 0 and
                    // 255.
                    if (alphas[0] > alphas[1]) {
                        for (int step = 1; step <= 6; step++) {
                            alphas[step + 1] = ((7 - step) * alphas[0] + step * alphas[1]) / 7;
                        }
                    } else {
                        for (int step = 1; step <= 4; step++) {
                            alphas[step + 1] = ((5 - step) * alphas[0] + step * alphas[1]) / 5;
                        }
                        alphas[6] = 0;
                        alphas[7] = 255;
                    }
                    block += 8;
                }

                int color0 = buffer.getShort(block) & 0xFFFF;
                int color1 = buffer.getShort(block + 2) & 0xFFFF;
                int[] colors = new int[4];
                colors[0] = rgb565(color0);
                colors[1] = rgb565(color1);
                // Format 15 always uses four colors; otherwise color0 <= color1 makes index 2 the
                // midpoint and index 3 black, given alpha 0 below.
                if (color0 > color1 || format == 15) {
                    colors[2] = mix(colors[0], colors[1], 2, 1, 3);
                    colors[3] = mix(colors[0], colors[1], 1, 2, 3);
                } else {
                    colors[2] = mix(colors[0], colors[1], 1, 1, 2);
                    colors[3] = 0;
                }
                int indices = buffer.getInt(block + 4);
                for (int py = 0; py < 4; py++) {
                    for (int px = 0; px < 4; px++) {
                        int pixel = py * 4 + px;
                        // Two bits per pixel, pixel 0 in the lowest bits.
                        int colorIndex = indices >>> (pixel * 2) & 3;
                        int alpha = format == 15
                                ? alphas[(int) (alphaIndices >>> (pixel * 3)) & 7]
                                : color0 <= color1 && colorIndex == 3 ? 0 : 255;
                        if (x + px < width && y + py < height) {
                            preview.pixels[(y + py) * width + x + px] =
                                    alpha << 24 | colors[colorIndex];
                        }
                    }
                }
                offset += format == 15 ? 16 : 8;
            }
        }
        return preview;
    }

    /**
     * Block formats round each side up to whole blocks, so 5×3 in format 13 is 2*1*8 = 16 bytes.
     * Any other format throws, which is how decode rejects unsupported formats.
     */
    private static int imageBytes(int width, int height, int format) throws IOException {
        if (format == 0 || format == 12) {
            return width * height * 4;
        }
        if (format == 13 || format == 15) {
            return ((width + 3) / 4) * ((height + 3) / 4) * (format == 15 ? 16 : 8);
        }
        throw new IOException("Unsupported VTF pixel format " + format + ".");
    }

    /**
     * Blends only the three low bytes with truncating division, so the result's alpha byte is
     * always zero.
     */
    private static int mix(int color0, int color1, int first, int second, int divisor) {
        int result = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int c0 = color0 >> shift & 0xFF;
            int c1 = color1 >> shift & 0xFF;
            result |= ((c0 * first + c1 * second) / divisor) << shift;
        }
        return result;
    }

    private static int rgb565(int color) {
        int red = color >> 11 & 0x1F;
        int green = color >> 5 & 0x3F;
        int blue = color & 0x1F;
        // Copies the top bits into the low bits to reach 8 bits, so 31 becomes 248 | 7 = 255 and 0
        // stays 0.
        return (red << 3 | red >> 2) << 16 | (green << 2 | green >> 4) << 8
                | (blue << 3 | blue >> 2);
    }
}
