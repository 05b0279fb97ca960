/* Stand-in for the NDK's RSA key structure (the NDK can't be had here): the fields set by the
 * external pinpad code. */
package com.newland.ndk.h;

public class ST_SEC_RSA_KEY {
    public int usBits;
    public byte[] sModulus;
    public byte[] sExponent;
}
