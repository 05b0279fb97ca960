/* Stand-in for the N700 device SDK's card power-on result: the card serial number. */
package com.newland.sdk.module.rfcard;

public class RFResult {
    private final byte[] snr;

    public RFResult(byte[] snr) {
        this.snr = snr;
    }

    public byte[] getSNR() {
        return snr;
    }
}
