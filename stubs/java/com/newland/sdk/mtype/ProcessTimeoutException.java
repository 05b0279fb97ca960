/* Stand-in for the device SDK's ProcessTimeoutException (the SDK can't be had here): only the members the
 * external pinpad code calls. */
package com.newland.sdk.mtype;

public class ProcessTimeoutException extends RuntimeException {
    public ProcessTimeoutException(String message) {
        super(message);
    }
}
