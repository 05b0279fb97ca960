/*
 * Holds the vehicle details attached to a stock item: licence, driver phone, driver name and
 * vehicle type. All are raw strings that Gson fills from the matching snake_case keys.
 */
package hu.ixsazo.backstagemobile.retrofit;

import java.io.Serializable;

public class VehicleInfo implements Serializable {

    private String license;
    private String driver_phone;
    private String driver_name;
    private String vehicle_type;

    public String getLicense() {
        return license;
    }

    public String getDriverPhone() {
        return driver_phone;
    }

    public String getDriverName() {
        return driver_name;
    }

    public String getVehicleType() {
        return vehicle_type;
    }

}
