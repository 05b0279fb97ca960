/* Stand-in for the device SDK's AccountInputType (the SDK can't be had here): only the members the
 * external pinpad code calls. */
package com.newland.sdk.module.pin;

public enum AccountInputType {
    USE_ACCOUNT, UNUSE_ACCOUNT
}
