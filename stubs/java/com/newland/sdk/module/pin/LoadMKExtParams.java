/* Stand-in for the device SDK's LoadMKExtParams (the SDK can't be had here): only the members the
 * external pinpad code calls. */
package com.newland.sdk.module.pin;

public class LoadMKExtParams {
    private final int kekIndex;

    public LoadMKExtParams(int kekIndex) {
        this.kekIndex = kekIndex;
    }

    public int getKekIndex() {
        return kekIndex;
    }
}
