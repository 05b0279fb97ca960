/* Stand-in for the device SDK's WorkingKeyType (the SDK can't be had here): only the members the
 * external pinpad code calls. */
package com.newland.sdk.module.pin;

public enum WorkingKeyType {
    PIN, MAC, TRACK
}
