/*
 * Constants for reading API results: the access_status strings, the ints the result classes map
 * them to, and numeric product status codes.
 */
package hu.ixsazo.backstagemobile.retrofit;

public final class ApiStatus {
    public static final String STR_GRANTED = "granted";
    public static final String STR_DENIED = "denied";
    public static final int ACCESS_GRANTED = 1;
    public static final int ACCESS_DENIED = 2;
    public static final int PRODUCT_VALID = 10;
    public static final int PRODUCT_PARTLY_REDEEMED = 30;
    public static final int PRODUCT_REDEEMED = 40;
}
