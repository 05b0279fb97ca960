/* Stand-in for the device SDK's DeviceRTException (the SDK can't be had here): only the members the
 * external pinpad code calls. */
package com.newland.sdk.mtype;

public class DeviceRTException extends RuntimeException {
    private final int code;

    public DeviceRTException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
