/* Stand-in for the device SDK's LoadDuktpExtParams (the SDK can't be had here): only the members the
 * external pinpad code calls. */
package com.newland.sdk.module.pin;

public class LoadDuktpExtParams {
    private final int kekIndex;

    public LoadDuktpExtParams(int kekIndex) {
        this.kekIndex = kekIndex;
    }

    public int getKekIndex() {
        return kekIndex;
    }
}
