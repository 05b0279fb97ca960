/*
 * Holds one product of a boarding pass transaction: its title, code, barcode, a numeric status and
 * a redeemable flag. Status and redeemable are boxed, so they are null when the response leaves
 * them out, and unboxing them then throws.
 */
package hu.ixsazo.backstagemobile.retrofit;

import java.io.Serializable;

public class TransactionProduct implements Serializable {

    private String product_marketing_title;
    private String product_code;
    private String transaction_product_barcode;
    private Integer transaction_product_status;
    private Boolean redeemable;

    public String getProductMarketingTitle() {
        return product_marketing_title;
    }

    public String getProductCode() {
        return product_code;
    }

    public String getTransactionProductBarcode() {
        return transaction_product_barcode;
    }

    public Integer getTransactionProductStatus() {
        return transaction_product_status;
    }

    public Boolean getRedeemable() {
        return redeemable;
    }

}
