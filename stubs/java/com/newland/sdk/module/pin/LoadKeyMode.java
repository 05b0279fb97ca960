/* Stand-in for the device SDK's LoadKeyMode (the SDK can't be had here): only the members the
 * external pinpad code calls. */
package com.newland.sdk.module.pin;

public enum LoadKeyMode {
    PLAIN, CUSTOM_ENCRYPT
}
