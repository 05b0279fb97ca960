/* Stand-in for the device SDK's CipherResult (the SDK can't be had here): only the members the
 * external pinpad code calls. */
package com.newland.sdk.module.pin;

public class CipherResult {
    private final byte[] data;
    private final byte[] ksn;

    public CipherResult(byte[] data, byte[] ksn) {
        this.data = data;
        this.ksn = ksn;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getKsn() {
        return ksn;
    }
}
