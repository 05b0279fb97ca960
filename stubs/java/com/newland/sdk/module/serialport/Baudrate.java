/* Stand-in for the device SDK's Baudrate (the SDK can't be had here): only the members the
 * external pinpad code calls. */
package com.newland.sdk.module.serialport;

public enum Baudrate {
    BPS_9600(9600), BPS_19200(19200), BPS_38400(38400), BPS_57600(57600), BPS_115200(115200);

    private final int value;

    Baudrate(int value) {
        this.value = value;
    }

    public int toValue() {
        return value;
    }
}
