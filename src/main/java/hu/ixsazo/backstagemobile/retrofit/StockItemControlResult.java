/*
 * Holds the control endpoint's reply: the access verdict, a message and optional check-in data.
 */
package hu.ixsazo.backstagemobile.retrofit;

public class StockItemControlResult {
    private String access_status;
    private String message;
    private CheckinData checkin_data;

    public CheckinData getCheckinData() {
        return checkin_data;
    }

    public String getMessage() {
        return message;
    }

    public int getAccessStatus() {
        // Only an exact, case-sensitive "granted" gives ACCESS_GRANTED; any other string gives
        // ACCESS_DENIED.
        return access_status.equals(ApiStatus.STR_GRANTED) ? ApiStatus.ACCESS_GRANTED : ApiStatus.ACCESS_DENIED;
    }
}
