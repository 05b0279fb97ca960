/* Stand-in for the device SDK's PinpadModel (the SDK can't be had here): only the members the
 * external pinpad code calls. */
package com.newland.sdk.module.serialport;

public enum PinpadModel {
    SP, SP_OVERSEAS
}
