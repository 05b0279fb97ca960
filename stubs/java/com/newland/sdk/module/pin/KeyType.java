/* Stand-in for the device SDK's KeyType (the SDK can't be had here): only the members the
 * external pinpad code calls. */
package com.newland.sdk.module.pin;

/** Oversea index: the key type code the SP_OVERSEAS pad takes (PIN 0, MAC 1, TRACK 2 as
 * loadWorkingKey sends them, master key 3 as loadMasterKey sends it). */
public enum KeyType {
    MASTER_KEY(3), PIN_KEY(0), MAC_KEY(1), TRACK_KEY(2);

    private final int overseaIndex;

    KeyType(int overseaIndex) {
        this.overseaIndex = overseaIndex;
    }

    public int getOverseaIndex() {
        return overseaIndex;
    }
}
