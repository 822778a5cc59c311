/*
 * Computes the digest in one pass. The text's bytes are padded into 64-byte blocks, and each block
 * is read as sixteen little-endian words. Those words go through 64 rounds that update four
 * running words, which are then written out as hex. K and SHIFT are filled once when the class
 * loads and are only read after that.
 */
package unnamed;

/**
 * MD5 (RFC 1321) of a text's UTF-8 bytes, as 32 lowercase hex digits.
 */
public final class Hasher {

    private static final int[] SHIFT = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };
    private static final int[] K = new int[64];

    static {
        for (int i = 0; i < 64; i++) {
            K[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
        }
    }

    public String digest(String text) {
        byte[] message = StringUtil.encode(text);
        // Leaves room for the 0x80 marker and the 8-byte length: 55 bytes give (55+8)/64+1 = 1
        // block, while 56 bytes give 2.
        int blocks = (message.length + 8) / 64 + 1;
        byte[] padded = new byte[blocks * 64];
        System.arraycopy(message, 0, padded, 0, message.length);
        padded[message.length] = (byte) 0x80;
        long bits = (long) message.length * 8;
        for (int i = 0; i < 8; i++) {
            // The message length in bits fills the last 8 bytes, lowest byte first.
            padded[padded.length - 8 + i] = (byte) (bits >>> (8 * i));
        }
        int[] h = { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 };
        int[] w = new int[16];
        for (int b = 0; b < blocks; b++) {
            for (int i = 0; i < 16; i++) {
                int o = b * 64 + i * 4;
                w[i] = (padded[o] & 0xff) | (padded[o + 1] & 0xff) << 8 | (padded[o + 2] & 0xff) << 16 | (padded[o + 3] & 0xff) << 24;
            }
            int a = h[0], bb = h[1], c = h[2], d = h[3];
            for (int i = 0; i < 64; i++) {
                int f, g;
                if (i < 16) {
                    f = (bb & c) | (~bb & d);
                    g = i;
                } else if (i < 32) {
                    f = (d & bb) | (~d & c);
                    g = (5 * i + 1) % 16;
                } else if (i < 48) {
                    f = bb ^ c ^ d;
                    g = (3 * i + 5) % 16;
                } else {
                    f = c ^ (bb | ~d);
                    g = (7 * i) % 16;
                }
                int t = d;
                d = c;
                c = bb;
                int sum = a + f + K[i] + w[g];
                // Each group of 16 rounds cycles through its own four shift amounts; for example,
                // round 17 uses SHIFT[(17/16)*4 + 17%4] = SHIFT[5].
                int s = SHIFT[(i / 16) * 4 + i % 4];
                bb = bb + ((sum << s) | (sum >>> (32 - s)));
                a = t;
            }
            h[0] += a;
            h[1] += bb;
            h[2] += c;
            h[3] += d;
        }
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < 16; i++) {
            // Each word's bytes are written lowest first, so the hex keeps the same little-endian
            // order.
            int v = (h[i / 4] >>> (8 * (i % 4))) & 0xff;
            hex.append("0123456789abcdef".charAt(v >> 4)).append("0123456789abcdef".charAt(v & 15));
        }
        return hex.toString();
    }
}
