/* Stand-in for the device SDK's DeviceLoggerFactory (the SDK can't be had here): only the members the
 * external pinpad code calls. */
package com.newland.sdk.mtype.log;

public class DeviceLoggerFactory {
    public static DeviceLogger getLogger(String tag) {
        return new DeviceLogger(tag);
    }
}
