/*
 * Card for one ticket of a boarding pass. It shows the product title, the barcode with all but its
 * last four characters masked, a status text, and a redemption button that is visible only for
 * redeemable products. Pressing the button sends the POS and the full barcode to the backend. On
 * success it shows a green dialog, hides the button and marks the status redeemed. Errors go to
 * callFailed, and replies arriving after the card is detached are dropped.
 */
package hu.ixsazo.backstagemobile.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import hu.ixsazo.backstagemobile.R;
import hu.ixsazo.backstagemobile.retrofit.APIError;
import hu.ixsazo.backstagemobile.retrofit.ApiStatus;
import hu.ixsazo.backstagemobile.retrofit.RedemptionResult;
import hu.ixsazo.backstagemobile.retrofit.TransactionProduct;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BoardingPassProduct extends BaseFragment {

    private static final String ARG_PRODUCT = "product";
    private TransactionProduct product;
    /**
     * These are set in onCreateView and later changed by callWasSuccessful after a redemption.
     */
    Button btnRedemption;
    TextView txtStatus;

    public static BoardingPassProduct newInstance(TransactionProduct product) {
        BoardingPassProduct fragment = new BoardingPassProduct();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PRODUCT, product);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // product stays null without arguments, and onCreateView then returns the bare layout.
        if (getArguments() != null) {
            product = (TransactionProduct) getArguments().getSerializable(ARG_PRODUCT);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_boarding_pass_product, container, false);
        if (product == null) {
            return view;
        }

        TextView txt = view.findViewById(R.id.product_marketing_title);
        txt.setText(product.getProductMarketingTitle());

        txt = view.findViewById(R.id.transaction_product_barcode);
        // Only the display is masked. redeemProduct sends the unmasked barcode.
        txt.setText(getMasked(product.getTransactionProductBarcode()));

        txtStatus = view.findViewById(R.id.transaction_product_status);
        txtStatus.setText(getStatusString(product.getTransactionProductStatus()));

        btnRedemption = view.findViewById(R.id.transaction_product_redemption);
        // INVISIBLE keeps the button's space, so cards line up whether or not they can be
        // redeemed.
        btnRedemption.setVisibility(product.getRedeemable() ? View.VISIBLE : View.INVISIBLE);
        btnRedemption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redeemProduct();
            }
        });

        return view;
    }

    private void redeemProduct() {
        // Uses the full barcode and the POS from the listener.
        Call<RedemptionResult> call = mListener.backend().redemption (mListener.getPOS(), product.getTransactionProductBarcode());
        call.enqueue(new Callback<RedemptionResult>() {
            @Override
            public void onResponse(Call<RedemptionResult> call, Response<RedemptionResult> response) {
                // The card was rebuilt (a recreation) while the call ran, so this one is no longer
                // attached: the answer is dropped.
                if (!isAdded()) {
                    return;
                }
                if(response.isSuccessful()) {
                    // The dialog message is the name field of the response body.
                    callWasSuccessful(getString(R.string.the_ticket_has_been_redeemed), response.body().getName());
                } else {
                    // An error response is parsed into an APIError, whose status and message go to
                    // callFailed.
                    APIError error = mListener.serviceGenerator().parseError(response);
                    callFailed(error.getStatus(), error.getMessage());
                }
            }

            @Override
            public void onFailure(Call<RedemptionResult> call, Throwable t) {
                // Same attachment guard as in onResponse, checked before any UI is touched.
                if (!isAdded()) {
                    return;
                }
                // -1 stands in for the status because no HTTP response arrived.
                callFailed(-1, t.getMessage());
                mListener.notifyAboutNetworkIssue(t);
            }
        });
    }

    protected void callWasSuccessful(String title, String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.GreenDialog);
        dialog.setTitle(title)
                .setIcon(R.drawable.ic_check_black_24dp)
                .setMessage(message);
        dialog.show();
        beepManager.playBeepSound(1);

        // The card is updated in place, without fetching the pass again.
        btnRedemption.setVisibility(View.INVISIBLE);
        txtStatus.setText(getStatusString(ApiStatus.PRODUCT_REDEEMED));
    }

    /**
     * Any code other than valid, partly redeemed or redeemed shows as unknown. It calls
     * getActivity(), so it must run while the fragment is attached.
     */
    protected String getStatusString (int statusCode) {
        switch (statusCode) {
            case ApiStatus.PRODUCT_VALID:
                return getActivity().getString(R.string.valid);

            case ApiStatus.PRODUCT_PARTLY_REDEEMED:
                return getActivity().getString(R.string.partly_redeemed);

            case ApiStatus.PRODUCT_REDEEMED:
                return getActivity().getString(R.string.redeemed);

            default:
                return getActivity().getString(R.string.unknown);
        }
    }

    /**
     * Keeps the last four characters and turns each ASCII letter or digit before them into '*';
     * other characters stay. "AB12-3456789" gives "****-***6789". The input needs at least four
     * characters, or substring throws.
     */
    private String getMasked(String s) {
        String lastFour = s.substring(s.length() - 4);
        String firstPart = s.substring(0, s.length() - 4);
        String firstPartMasked = firstPart.replaceAll("[0-9A-Za-z]", "*");
        return firstPartMasked + lastFour;
    }
}
