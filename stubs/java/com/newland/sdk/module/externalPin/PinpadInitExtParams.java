/* Stand-in for the device SDK's PinpadInitExtParams (the SDK can't be had here): only the members the
 * external pinpad code calls. */
package com.newland.sdk.module.externalPin;

import com.newland.sdk.module.serialport.Baudrate;
import com.newland.sdk.module.serialport.PinpadModel;

public class PinpadInitExtParams {
    private final PinpadModel pinpadModel;
    private final Baudrate baudrate;
    private boolean restructureCommand = true;

    public PinpadInitExtParams(PinpadModel pinpadModel, Baudrate baudrate) {
        this.pinpadModel = pinpadModel;
        this.baudrate = baudrate;
    }

    public PinpadModel getPinpadModel() {
        return pinpadModel;
    }

    public Baudrate getBaudrate() {
        return baudrate;
    }

    public boolean isRestructureCommand() {
        return restructureCommand;
    }

    public void setRestructureCommand(boolean restructureCommand) {
        this.restructureCommand = restructureCommand;
    }

    @Override
    public String toString() {
        return "PinpadInitExtParams{" + pinpadModel + ", " + baudrate + ", restructureCommand=" + restructureCommand + "}";
    }
}
