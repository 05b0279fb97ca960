/*
 * Stand-in for the NDK (a device library that can't be had here): the offline PIN
 * verification call. It does no cryptography: it returns {@link SecN#result} and copies
 * {@link SecN#pinBlock} into the caller's output, both set by a run or test.
 */
package com.newland.ndk;

import com.newland.ndk.h.ST_SEC_RSA_KEY;

public class NdkApiManager {
    private static final NdkApiManager INSTANCE = new NdkApiManager();
    private final SecN secN = new SecN();

    public static NdkApiManager getNdkApiManager() {
        return INSTANCE;
    }

    public SecN getSecN() {
        return secN;
    }

    public static class SecN {
        public volatile int result = -1;
        public volatile byte[] pinBlock = new byte[16];

        public int NDK_SecVerifyPIN(byte keyIndex, byte mode, int keyLen, byte[] key, byte[] pan, int pinLen,
                                    byte[] pin, ST_SEC_RSA_KEY rsaKey, byte[] pinBlockOut, byte offlinePinType) {
            System.arraycopy(pinBlock, 0, pinBlockOut, 0, Math.min(pinBlock.length, pinBlockOut.length));
            return result;
        }
    }
}
