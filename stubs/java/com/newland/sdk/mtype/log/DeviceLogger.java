/* Stand-in for the device SDK's DeviceLogger (over android.util.Log) (the SDK can't be had here): only the members the
 * external pinpad code calls. */
package com.newland.sdk.mtype.log;

import android.util.Log;

public class DeviceLogger {
    private final String tag;

    DeviceLogger(String tag) {
        this.tag = tag;
    }

    public void debug(String message) {
        Log.d(tag, message);
    }

    public void info(String message) {
        Log.i(tag, message);
    }

    public void error(String message) {
        Log.e(tag, message);
    }
}
