/*
 * Holds one ticket tied to a stock item: its product code and pass category, whether the product
 * is chargeable, and its redemption details (status, time, user and point-of-sale names). The
 * redemption time stays a raw string. The chargeable flag is a primitive, so a missing JSON value
 * reads as false rather than null.
 */
package hu.ixsazo.backstagemobile.retrofit;

import java.io.Serializable;

public class Ticket implements Serializable {
    private String product_code;
    private String product_pass_category_name;
    private boolean product_is_chargeable;
    private String redemption_status_name;
    private String redemption_time;
    private String redemption_user_name;
    private String redemption_pos_name;

    public String getProductCode() {
        return product_code;
    }

    public String getProductPassCategoryName() {
        return product_pass_category_name;
    }

    public boolean isProductIsChargeable() {
        return product_is_chargeable;
    }

    public String getRedemptionStatusName() {
        return redemption_status_name;
    }

    public String getRedemptionTime() {
        return redemption_time;
    }

    public String getRedemptionUserName() {
        return redemption_user_name;
    }

    public String getRedemptionPosName() {
        return redemption_pos_name;
    }
}
