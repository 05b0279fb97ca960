/* Stand-in for the device SDK's AlgorithmMode (the SDK can't be had here): only the members the
 * external pinpad code calls. */
package com.newland.sdk.module.pin;

/** Oversea index: the algorithm code the SP_OVERSEAS pad takes (DES 2, AES 1, SM4 3, as the
 * key-loading commands send them). */
public enum AlgorithmMode {
    DES(2), SM4(3), AES(1);

    private final int overseaIndex;

    AlgorithmMode(int overseaIndex) {
        this.overseaIndex = overseaIndex;
    }

    public int getOverseaIndex() {
        return overseaIndex;
    }
}
