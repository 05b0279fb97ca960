/*
 * Holds one access right from the API: a zone id and name, a validity window kept as raw strings,
 * and a numeric status with its display name. Gson fills the snake_case fields, and the getters
 * expose them in camel case.
 */
package hu.ixsazo.backstagemobile.retrofit;

import java.io.Serializable;

public class AccessRight implements Serializable {

    private int zone_id;
    private String zone_name;
    private String valid_from;
    private String valid_to;
    private int status;
    private String status_name;

    public int getZoneId() {
        return zone_id;
    }

    public String getZoneName() {
        return zone_name;
    }

    public String getValidFrom() {
        return valid_from;
    }

    public String getValidTo() {
        return valid_to;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusName() {
        return status_name;
    }
}
