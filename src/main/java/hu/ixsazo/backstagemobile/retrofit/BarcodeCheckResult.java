/*
 * Holds the code and name returned by the barcode check endpoint. Gson fills the private fields by
 * their names.
 */
package hu.ixsazo.backstagemobile.retrofit;

import java.io.Serializable;

public class BarcodeCheckResult implements Serializable {
    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
