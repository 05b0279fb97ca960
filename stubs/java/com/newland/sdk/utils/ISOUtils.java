/* Stand-in for the device SDK's byte and hex conversions (written from its callers). */
package com.newland.sdk.utils;

public class ISOUtils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String hexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(HEX[(x >> 4) & 0x0F]).append(HEX[x & 0x0F]);
        }
        return sb.toString();
    }

    public static byte[] hex2byte(String s) {
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
