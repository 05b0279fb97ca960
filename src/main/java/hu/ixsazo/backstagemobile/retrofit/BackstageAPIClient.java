/*
 * Declares the REST endpoints as a Retrofit interface, and ServiceGenerator.createService builds
 * the implementation. Every call needs a pos path segment, followed by either a barcode or an
 * event code and serial number. Each method returns a Call that has not run yet; the caller
 * executes it or enqueues it.
 */
package hu.ixsazo.backstagemobile.retrofit;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface BackstageAPIClient {
    /**
     * The paths start with a slash, so Retrofit resolves them from the host root of the base URL
     * and drops any path in the base URL. A null eventId leaves the event query parameter out.
     */
    @GET("/api/v1/{pos}/boarding_pass/{barcode}")
    Call<BoardingPassResult> boardingPass(@Path("pos") String pos, @Path("barcode") String barcode, @Query("event") String eventId);

    @GET("/api/v1/{pos}/barcode/{barcode}/check")
    Call<BarcodeCheckResult> barcodeCheck(@Path("pos") String pos, @Path("barcode") String barcode);

    /**
     * Hits the same endpoint as the two-argument overload, but also sends
     * allowCheckingForNonItemlessProducts as true or false.
     */
    @GET("/api/v1/{pos}/barcode/{barcode}/check")
    Call<BarcodeCheckResult> barcodeCheck(@Path("pos") String pos, @Path("barcode") String barcode, @Query("allowCheckingForNonItemlessProducts") boolean includeItemless);

    @POST("/api/v1/{pos}/barcode/{barcode}/redemption")
    Call<RedemptionResult> redemption(@Path("pos") String pos, @Path("barcode") String barcode);

    @GET("/api/v1/{pos}/events")
    Call<EventResult> events(@Path("pos") String pos, @Query("locale") String locale);

    @GET("/api/v1/{pos}/stock_item/control/{eventCode}/{serialNumber}")
    Call<StockItemControlResult> stockItemControl(@Path("pos") String pos, @Path("eventCode") String eventCode, @Path("serialNumber") String serialNumber);

    @GET("/api/v1/{pos}/stock_item/info/{eventCode}/{serialNumber}")
    Call<StockItemInfoResult> stockItemInfo(@Path("pos") String pos, @Path("eventCode") String eventCode, @Path("serialNumber") String serialNumber);

    @POST("/api/v1/{pos}/zone/{eventCode}/entry/{serialNumber}")
    Call<ZoneEntryResult> zoneEnter(@Path("pos") String pos, @Path("eventCode") String eventCode, @Path("serialNumber") String serialNumber);

    @POST("/api/v1/{pos}/zone/{eventCode}/exit/{serialNumber}")
    Call<ZoneExitResult> zoneExit(@Path("pos") String pos, @Path("eventCode") String eventCode, @Path("serialNumber") String serialNumber);
}
