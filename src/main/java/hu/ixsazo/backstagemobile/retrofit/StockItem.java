/*
 * Holds one stock item from the API: a serial number stored as a long, an external id, an item
 * code and a status display name. It appears in StockItemInfoResult and in the zone entry and exit
 * results.
 */
package hu.ixsazo.backstagemobile.retrofit;

import java.io.Serializable;

public class StockItem implements Serializable {

    private long serial_number;
    private String external_id;
    private String item_code;
    private String status_name;

    public long getSerialNumber() {
        return serial_number;
    }

    public String getExternalId() {
        return external_id;
    }

    public String getItemCode() {
        return item_code;
    }

    public String getStatusName() {
        return status_name;
    }
}
