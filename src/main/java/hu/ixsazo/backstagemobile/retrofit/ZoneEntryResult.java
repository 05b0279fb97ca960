/*
 * Holds the reply to a zone entry POST: the access verdict, a message, and the stock item with its
 * vehicle info, access rights and check-in data as the server sent them. Any part may be null when
 * the response leaves it out.
 */
package hu.ixsazo.backstagemobile.retrofit;

import java.util.List;

public class ZoneEntryResult {
    private String access_status;
    private String message;
    private CheckinData checkin_data;
    private StockItem stock_item;
    private VehicleInfo stock_item_vehicle_info;
    private List<AccessRight> access_rights;

    public CheckinData getCheckinData() {
        return checkin_data;
    }

    public String getMessage() {
        return message;
    }

    public StockItem getStockItem() {
        return stock_item;
    }

    public VehicleInfo getStockItemVehicleInfo() { return stock_item_vehicle_info; }

    public List<AccessRight> getAccessRights() {
        return access_rights;
    }

    public int getAccessStatus() {
        // Only an exact "granted" maps to ACCESS_GRANTED; every other string is treated as a
        // denied entry.
        return access_status.equals(ApiStatus.STR_GRANTED) ? ApiStatus.ACCESS_GRANTED : ApiStatus.ACCESS_DENIED;
    }
}
