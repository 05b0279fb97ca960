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
        return access_status.equals("granted") ? 1 : 2;
    }
}
