package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

/**
 * Decodes the first frame of a GIF (87a or 89a) into an ARGB image: colour tables, the graphic
 * control extension's transparent colour, LZW data and interlaced rows.
 */
public final class ImageDecoder {

    private byte[] data;
    private int pos;

    public final void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Returns null when the data is not a GIF or holds no image.
     */
    public final Image getImage() {
        // data must hold at least the six signature bytes, and setData must have been called
        // first.
        String signature = new String(data, 0, 6);
        if (!signature.equals("GIF87a") && !signature.equals("GIF89a")) {
            return null;
        }
        // Logical screen descriptor: width, height, flags, background index, aspect ratio.
        pos = 10;
        // Position 10 is past the six signature bytes and the two 16-bit screen sizes: 6 + 2 + 2.
        int flags = readByte();
        // Skips the background colour index and the aspect ratio byte.
        pos += 2;
        int[] globalColors = null;
        if ((flags & 0x80) != 0) {
            globalColors = readColors(flags);
        }
        int transparent = -1;
        while (pos < data.length) {
            int block = readByte();
            if (block == 0x21) {
                // An extension: only the graphic control extension is read, for its transparent
                // colour index.
                int label = readByte();
                // For other labels the size byte is left unread, so readSubBlocks skips the whole
                // extension from it.
                if (label == 0xF9 && readByte() >= 4) {
                    int packed = readByte();
                    // Skips the two-byte delay time; the index after it is followed by the block's
                    // zero terminator, which readSubBlocks consumes.
                    pos += 2;
                    int index = readByte();
                    // Bit 0 of the packed field flags the index as transparent; a later control
                    // extension overrides an earlier one.
                    if ((packed & 1) != 0) {
                        transparent = index;
                    }
                }
                readSubBlocks();
            } else if (block == 0x2C) {
                // Skips the image's left and top positions, which are not used.
                pos += 4;
                int width = readShort();
                int height = readShort();
                int imageFlags = readByte();
                // A local table, when flagged, replaces the global one for this image only.
                int[] colors = globalColors;
                if ((imageFlags & 0x80) != 0) {
                    colors = readColors(imageFlags);
                }
                int codeSize = readByte();
                // The output is sized to width*height, so a short LZW stream leaves the remaining
                // pixels at index 0.
                byte[] pixels = decode(readSubBlocks(), codeSize, width * height);
                int[] argb = new int[width * height];
                boolean interlaced = (imageFlags & 0x40) != 0;
                // Example for height 10: rows arrive in the order 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
                int pass = 0;
                int row = 0;
                // y counts rows in stream order; target is the row the pixels belong to.
                for (int y = 0; y < height; y++) {
                    int target = y;
                    if (interlaced) {
                        // Interlaced rows come as every 8th from 0, every 8th from 4, every 4th
                        // from 2, then every 2nd from 1.
                        while (row >= height) {
                            pass++;
                            row = PASS_START[pass];
                        }
                        target = row;
                        row += PASS_STEP[pass];
                    }
                    for (int x = 0; x < width; x++) {
                        int index = pixels[y * width + x] & 0xFF;
                        // The transparent index keeps its RGB but gets alpha 0.
                        argb[target * width + x] = index == transparent
                                ? colors[index] & 0x00FFFFFF : colors[index];
                    }
                }
                // true makes the alpha channel count, so transparent pixels show through.
                return Image.createRGBImage(argb, width, height, true);
            } else {
                // The trailer, or a block this decoder does not know.
                break;
            }
        }
        return null;
    }

    private int readByte() {
        return data[pos++] & 0xFF;
    }

    private int readShort() {
        return readByte() | (readByte() << 8);
    }

    // A colour table of 2^(n+1) RGB entries, n being the low three bits of the flags.
    private int[] readColors(int flags) {
        // 2 << n is 2^(n+1): low bits 3 give 2 << 3 = 16 entries of three bytes each.
        int[] colors = new int[2 << (flags & 7)];
        for (int i = 0; i < colors.length; i++) {
            // Every entry is opaque here; transparency is applied per pixel in getImage.
            colors[i] = 0xFF000000 | (readByte() << 16) | (readByte() << 8) | readByte();
        }
        return colors;
    }

    // Joins the data sub-blocks up to the empty one that ends them.
    private byte[] readSubBlocks() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int size;
        // The zero size byte that ends the blocks is consumed too.
        while ((size = readByte()) != 0) {
            bos.write(data, pos, size);
            pos += size;
        }
        return bos.toByteArray();
    }

    // Variable-length LZW codes, least significant bit first, growing to 12 bits.
    private static byte[] decode(byte[] input, int minCodeSize, int count) {
        byte[] out = new byte[count];
        // Codes below clear stand for single bytes; clear and clear+1, the end code, are reserved,
        // so new entries start at clear+2.
        int clear = 1 << minCodeSize;
        int[] prefix = new int[4096];
        byte[] suffix = new byte[4096];
        // One decoded string: at most 4096 table bytes plus the extra first byte of a code not yet
        // in the table.
        byte[] stack = new byte[4097];
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }
        int codeSize = minCodeSize + 1;
        int next = clear + 2;
        int old = -1;
        int first = 0;
        int bits = 0;
        int buffer = 0;
        int in = 0;
        int n = 0;
        while (n < count) {
            // Bits are taken least significant first; at most 7 left over plus 8 per byte, so a
            // 12-bit code always fits.
            while (bits < codeSize && in < input.length) {
                buffer |= (input[in++] & 0xFF) << bits;
                bits += 8;
            }
            // The input ran out before a whole code, so decoding stops with the pixels it has.
            if (bits < codeSize) {
                break;
            }
            int code = buffer & ((1 << codeSize) - 1);
            buffer >>>= codeSize;
            bits -= codeSize;
            if (code == clear) {
                codeSize = minCodeSize + 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            if (code == clear + 1) {
                break;
            }
            // The first code after a clear, or at the start, is output as it is and adds no table
            // entry.
            if (old == -1) {
                out[n++] = suffix[code];
                old = code;
                first = code;
                continue;
            }
            int current = code;
            int top = 0;
            // A code not yet in the table stands for the previous string plus its first byte.
            if (code >= next) {
                stack[top++] = (byte) first;
                code = old;
            }
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xFF;
            stack[top++] = (byte) first;
            // With 4096 entries the table is full; codes are still decoded but add nothing until a
            // clear.
            if (next < 4096) {
                prefix[next] = old;
                suffix[next] = (byte) first;
                next++;
                // The width grows once the next free code needs another bit: from 9 bits with a
                // minimum size of 8, when next reaches 512.
                if (next == (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            }
            old = current;
            // Output stops at count, so a string running past the last pixel is cut off.
            while (top > 0 && n < count) {
                out[n++] = stack[--top];
            }
        }
        return out;
    }

    /**
     * Start row and row step for each of the four interlace passes.
     */
    private static final int[] PASS_START = {0, 4, 2, 1};
    private static final int[] PASS_STEP = {8, 8, 4, 2};
}
