/* Stand-in for the device SDK's CipherExtParams (the SDK can't be had here): only the members the
 * external pinpad code calls. */
package com.newland.sdk.module.pin;

public class CipherExtParams {
    private byte[] cbcInit;

    public byte[] getCbcInit() {
        return cbcInit;
    }

    public void setCbcInit(byte[] cbcInit) {
        this.cbcInit = cbcInit;
    }
}
