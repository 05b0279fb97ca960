/*
 * Gathers everything the info endpoint returns for a stock item: the item itself, its vehicle
 * details, its access rights, check-in data and tickets. Each part is null when the response
 * leaves it out, and the getters return the stored lists as they are.
 */
package hu.ixsazo.backstagemobile.retrofit;

import java.io.Serializable;
import java.util.List;

public class StockItemInfoResult implements Serializable {

    private StockItem stock_item;
    private VehicleInfo stock_item_vehicle_info;
    private List<AccessRight> access_rights;
    private CheckinData checkin_data;
    private List<Ticket> tickets;

    public StockItem getStockItem() {
        return stock_item;
    }

    public VehicleInfo getStockItemVehicleInfo() { return stock_item_vehicle_info; }

    public List<AccessRight> getAccessRights() {
        return access_rights;
    }

    public CheckinData getCheckinData() {
        return checkin_data;
    }

    public List<Ticket> getTickets() { return tickets; }
}
