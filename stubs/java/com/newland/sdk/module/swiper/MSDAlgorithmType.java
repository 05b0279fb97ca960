/* Stand-in for the device SDK's MSDAlgorithmType (the SDK can't be had here): only the members the
 * external pinpad code calls. */
package com.newland.sdk.module.swiper;

public enum MSDAlgorithmType {
    UNIONPAY_MODEL, SM4_MODEL
}
