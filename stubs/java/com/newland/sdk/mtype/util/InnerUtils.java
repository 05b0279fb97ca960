/* Stand-in for the device SDK's InnerUtils (the SDK can't be had here): the hex and int
 * conversions the external pinpad code calls. */
package com.newland.sdk.mtype.util;

public class InnerUtils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** Upper-case hex text of the bytes; null for null. */
    public static String hexString(byte[] b) {
        if (b == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(HEX[(x >> 4) & 0x0F]).append(HEX[x & 0x0F]);
        }
        return sb.toString();
    }

    /** Bytes of hex text (either case); null for null. An odd last digit is dropped. */
    public static byte[] hex2byte(String s) {
        if (s == null) {
            return null;
        }
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    /** The low {@code len} bytes of value, most significant first when bigEndian. */
    public static byte[] intToBytes(int value, int len, boolean bigEndian) {
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            byte b = (byte) (value >>> (8 * i));
            out[bigEndian ? len - 1 - i : i] = b;
        }
        return out;
    }

    /** Unsigned value of {@code len} bytes from offset, most significant first when bigEndian. */
    public static int bytesToInt(byte[] b, int offset, int len, boolean bigEndian) {
        int value = 0;
        for (int i = 0; i < len; i++) {
            int x = b[offset + (bigEndian ? i : len - 1 - i)] & 0xFF;
            value = (value << 8) | x;
        }
        return value;
    }
}
