/* Stand-in for the device SDK's MessageExtParams (the SDK can't be had here): only the members the
 * external pinpad code calls. */
package com.newland.sdk.module.externalPin;

public class MessageExtParams {
}
