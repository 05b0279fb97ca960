/* Stand-in for the device SDK's InnerUtils (the SDK can't be had here): the hex and int
 * conversions the external pinpad code calls. */
package com.newland.sdk.mtype.util;

import com.newland.sdk.utils.ISOUtils;

public class InnerUtils {
    /** Upper-case hex text of the bytes; null for null. */
    public static String hexString(byte[] b) {
        return b == null ? null : ISOUtils.hexString(b);
    }

    /** Bytes of hex text (either case); null for null. An odd last digit is dropped. */
    public static byte[] hex2byte(String s) {
        return s == null ? null : ISOUtils.hex2byte(s);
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
