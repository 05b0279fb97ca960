/*
 * Wraps the transaction_products list of a boarding pass lookup; the list is null when the
 * response leaves out that key.
 */
package hu.ixsazo.backstagemobile.retrofit;

import java.io.Serializable;
import java.util.List;

public class BoardingPassResult implements Serializable {

    private List<TransactionProduct> transaction_products;

    public List<TransactionProduct> getProducts() {
        return transaction_products;
    }
}
