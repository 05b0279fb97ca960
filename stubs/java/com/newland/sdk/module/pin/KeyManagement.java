/* Stand-in for the device SDK's KeyManagement (the SDK can't be had here): only the members the
 * external pinpad code calls. */
package com.newland.sdk.module.pin;

public enum KeyManagement {
    MKSK, DUKPT, IBM3624
}
