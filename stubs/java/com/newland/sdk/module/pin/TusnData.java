/* Stand-in for the device SDK's TusnData (the SDK can't be had here): only the members the
 * external pinpad code calls. */
package com.newland.sdk.module.pin;

public class TusnData {
    private final String type;
    private final String tusn;
    private final String encryptData;

    public TusnData(String type, String tusn, String encryptData) {
        this.type = type;
        this.tusn = tusn;
        this.encryptData = encryptData;
    }
}
