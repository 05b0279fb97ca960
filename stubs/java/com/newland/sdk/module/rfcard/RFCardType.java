/* Stand-in for the N700 device SDK's contactless card types. */
package com.newland.sdk.module.rfcard;

public enum RFCardType {
    ACARD, BCARD, M1CARD, M0CARD, FELICA_CARD
}
