/* Stand-in for the device SDK's DeviceInvokeException (the SDK can't be had here): only the members the
 * external pinpad code calls. */
package com.newland.sdk.mtype;

public class DeviceInvokeException extends RuntimeException {
    public DeviceInvokeException(String message) {
        super(message);
    }
}
