/*
 * Stand-in for the N700 contactless card reader (a device). The card lying on the reader is the
 * hex serial in the system property "n700.card"; with none, powerOn returns no serial.
 */
package com.newland.sdk.module.rfcard;

import com.newland.sdk.utils.ISOUtils;

public class RFCardModule {
    private boolean powered;

    public RFResult powerOn(RFCardType[] cardTypes, int timeoutSeconds, Object extParams) {
        String card = System.getProperty("n700.card");
        powered = card != null && !card.isEmpty();
        return new RFResult(powered ? ISOUtils.hex2byte(card) : null);
    }

    public void powerOff() {
        powered = false;
    }
}
