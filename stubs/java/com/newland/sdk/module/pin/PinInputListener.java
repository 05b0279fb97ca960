/* Stand-in for the device SDK's PinInputListener (the SDK can't be had here): only the members the
 * external pinpad code calls. */
package com.newland.sdk.module.pin;

public interface PinInputListener {
    void onFinish(int length, byte[] pinBlock, byte[] ksn);

    void onError(int code, String message);

    void onCancel();

    void onTimeout();

    void onBackspace();

    void onKeyPress();
}
