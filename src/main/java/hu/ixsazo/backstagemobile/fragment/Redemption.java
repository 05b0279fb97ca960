/*
 * Redeems a ticket barcode for the current point of sale. The code comes from the camera scanner,
 * an NFC tag or typed input. redeemBarcode either sends it straight to the backend's redemption
 * call or first runs barcodeCheck; when the info-before-redemption preference is on, it then shows
 * the product in a ProductWindowFragment dialog whose OK button calls callRedemption. A response
 * that arrives after the view is gone is dropped. Success clears the input, beeps, shows the OK
 * animation and restarts the reader, while failure reports a status and message through
 * callFailed.
 */
package hu.ixsazo.backstagemobile.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.nfc.Tag;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import hu.ixsazo.backstagemobile.R;
import hu.ixsazo.backstagemobile.retrofit.APIError;
import hu.ixsazo.backstagemobile.retrofit.BarcodeCheckResult;
import hu.ixsazo.backstagemobile.retrofit.RedemptionResult;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Redemption extends BaseBarcodeFragment {

    public Redemption() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_redemption, container, false);
        // The scanner and NFC setup are both given the barcodeText id, which is the field
        // redeemBarcode later reads through getBarcodeInput.
        initContinuousScan(view, R.id.barcode_scanner, R.id.barcodeText);
        initNFC(view, R.id.barcodeText);
        initStatusButton(view);
        // Manual send: redeemBarcode uses whatever is in the input, whether scanned or typed.
        view.findViewById(R.id.barcode_check_button).setOnClickListener(v -> redeemBarcode());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mListener.setNavbarTitle(R.string.ticket_redemption);
    }


    @Override
    public void newBarcodeFound(String barcode) {
        // The base class handles the new code first. Redemption then starts on its own only when
        // auto-send is enabled for that input kind; otherwise the user presses the check button.
        super.newBarcodeFound(barcode);
        if (isBarcodeAutoSendEnabled()) {
            redeemBarcode();
        }
    }

    @Override
    public void newNFCTagFound(Tag tag) {
        super.newNFCTagFound(tag);
        if (isNFCAutoSendEnabled()) {
            redeemBarcode();
        }
    }

    /**
     * Input that is empty after trimming restarts the reader instead of calling the backend.
     */
    protected void redeemBarcode() {
        EditText text = getBarcodeInput();
        final String barcode = text.getText().toString().trim();
        if (barcode.isEmpty()) {
            startBarcodeReader();
            return;
        }
        CheckBox chk = getView().findViewById(R.id.chk_check_only);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final boolean checkBeforeRedemption = preferences.getBoolean(getString(R.string.network_show_info_before_redemption), true);

        // Cases: preference on → barcodeCheck, then the product dialog (with OK hidden if
        // check-only is ticked); preference off and box ticked → barcodeCheck, and success only
        // gives the OK feedback without redeeming anything; both off → callRedemption directly.
        // The preference defaults to true when unset.
        if (chk.isChecked() || checkBeforeRedemption) {
            Call<BarcodeCheckResult> call = mListener.backend().barcodeCheck(mListener.getPOS(), barcode);
            call.enqueue(new Callback<BarcodeCheckResult>() {
                @Override
                public void onResponse(Call<BarcodeCheckResult> call, Response<BarcodeCheckResult> response) {
                    // The screen was left while the call ran, so its view is gone: the answer is
                    // dropped.
                    if (getView() == null) {
                        return;
                    }
                    if (response.isSuccessful()) {
                        // This tests the preference, not the checkbox: with only check-only
                        // ticked, a valid code just gets the success feedback.
                        if (checkBeforeRedemption) {
                            displayProductInfo(barcode, response.body());
                        } else {
                            callWasSuccessful();
                        }
                    } else {
                        hideLoadingAnimation();
                        // parseError turns the error response into the status and message passed
                        // to callFailed.
                        APIError error = mListener.serviceGenerator().parseError(response);
                        callFailed(error.getStatus(), error.getMessage());
                    }
                }

                @Override
                public void onFailure(Call<BarcodeCheckResult> call, Throwable t) {
                    hideLoadingAnimation();
                    // A transport failure has no API status, so -1 is passed along with the
                    // exception message.
                    callFailed(-1, t.getMessage());
                    mListener.notifyAboutNetworkIssue(t);
                }
            });
        } else {
            callRedemption(barcode);
        }
        // Runs right after the call is queued. Retrofit delivers replies later on the Android main
        // thread, so the animation is already on before any callback hides it.
        showLoadAnimation();
    }

    /**
     * Sends the actual redemption for the current POS. The product dialog's OK button also calls
     * it, which skips redeemBarcode's empty-input and check steps.
     */
    protected void callRedemption(String barcode) {
        Call<RedemptionResult> call= mListener.backend().redemption(mListener.getPOS(), barcode);
        call.enqueue(new Callback<RedemptionResult>() {
            @Override
            public void onResponse(Call<RedemptionResult> call, retrofit2.Response<RedemptionResult> response) {
                // As in redeemBarcode, a reply that arrives after the screen is gone is dropped.
                if (getView() == null) {
                    return;
                }
                if (response.isSuccessful()) {
                    callWasSuccessful();
                } else {
                    hideLoadingAnimation();
                    APIError error = mListener.serviceGenerator().parseError(response);
                    callFailed(error.getStatus(), error.getMessage());
                }
            }

            @Override
            public void onFailure(Call<RedemptionResult> call, Throwable t) {
                hideLoadingAnimation();
                callFailed(-1, t.getMessage());
                mListener.notifyAboutNetworkIssue(t);
            }
        });
    }

    /**
     * Shows the product dialog on the activity's fragment manager under the tag productInfo,
     * offering OK only when check-only is off. The beep and OK animation play even though nothing
     * is redeemed yet. The reader is not restarted here: cancelling the dialog or a successful
     * redemption restarts it.
     */
    protected void displayProductInfo(String barcode, BarcodeCheckResult result) {
        CheckBox chk = getView().findViewById(R.id.chk_check_only);
        (new ProductWindowFragment())
                .setProductInfo(result)
                .setRedemptionFragment(this)
                .setBarcode(barcode)
                .allowRedemption(!chk.isChecked())
                .show(getActivity().getSupportFragmentManager(), "productInfo");
        beepManager.playBeepSound(1);
        hideLoadingAnimation();
        showOkAnimation();
    }

    /**
     * Clearing the input keeps the same code from being sent again and readies the field for the
     * next scan.
     */
    protected void callWasSuccessful() {
        getBarcodeInput().setText("");
        beepManager.playBeepSound(1);
        hideLoadingAnimation();
        showOkAnimation();
        startBarcodeReader();
    }

    /**
     * Valid only while the view exists; the network responses check getView before they reach
     * this.
     */
    protected EditText getBarcodeInput() {
        return getView().findViewById(R.id.barcodeText);
    }

    /**
     * The setters must run before show(), since onCreateDialog reads productInfo, allowRedemption
     * and the fragment reference. A recreation brings them back from the saved state and the
     * target fragment.
     */
    public static class ProductWindowFragment extends DialogFragment {
        /**
         * Bundle keys for the dialog's own state; they are read in onCreate when the dialog is
         * recreated.
         */
        private static final String STATE_PRODUCT = "product";
        private static final String STATE_BARCODE = "barcode";
        private static final String STATE_ALLOW_REDEMPTION = "allowRedemption";
        private BarcodeCheckResult productInfo;
        /**
         * Not put into the bundle; after recreation it is restored from getTargetFragment.
         */
        private Redemption redemptionFragment;
        private String barcode;
        private boolean allowRedemption;

        public ProductWindowFragment setProductInfo(BarcodeCheckResult result) {
            productInfo = result;
            return this;
        }

        public ProductWindowFragment setRedemptionFragment(Redemption fragment) {
            redemptionFragment = fragment;
            // Registering the target fragment lets the fragment manager hand the Redemption
            // fragment back after recreation.
            setTargetFragment(fragment, 0);
            return this;
        }

        public ProductWindowFragment setBarcode(String barcode) {
            this.barcode = barcode;
            return this;
        }

        public ProductWindowFragment allowRedemption(boolean allowRedemption) {
            this.allowRedemption = allowRedemption;
            return this;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                // The product round-trips through putSerializable, so BarcodeCheckResult has to be
                // Serializable.
                productInfo = (BarcodeCheckResult) savedInstanceState.getSerializable(STATE_PRODUCT);
                barcode = savedInstanceState.getString(STATE_BARCODE);
                allowRedemption = savedInstanceState.getBoolean(STATE_ALLOW_REDEMPTION);
                redemptionFragment = (Redemption) getTargetFragment();
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putSerializable(STATE_PRODUCT, productInfo);
            outState.putString(STATE_BARCODE, barcode);
            outState.putBoolean(STATE_ALLOW_REDEMPTION, allowRedemption);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Get the layout inflater
            LayoutInflater inflater = requireActivity().getLayoutInflater();
            // Inflated with a null parent because the AlertDialog supplies the container through
            // setView.
            View view = inflater.inflate(R.layout.fragment_product_window, null);
            TextView name = view.findViewById(R.id.product_name);
            name.setText(this.productInfo.getName());
            TextView code = view.findViewById(R.id.product_barcode);
            code.setText(this.productInfo.getCode());
            Button cancel = view.findViewById(R.id.product_redemption_cancel);
            cancel.setOnClickListener(btn -> getDialog().cancel());
            Button ok = view.findViewById(R.id.product_redemption_ok);
            // OK redeems the stored barcode and then dismisses the dialog. Dismiss, unlike cancel,
            // does not run onCancel, so here the input is cleared and the reader restarted by
            // callRedemption's success path.
            if (allowRedemption) {
                ok.setOnClickListener(btn -> {
                    redemptionFragment.callRedemption(barcode);
                    getDialog().dismiss();
                });
            } else {
                // INVISIBLE rather than GONE keeps the button's space in the layout.
                ok.setVisibility(View.INVISIBLE);
            }
            // Set the inflated layout for the dialog
            builder.setView(view);
            // Create the AlertDialog object and return it
            return builder.create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // Runs for the cancel button and for any other cancel of the dialog: it clears the
            // scanned code and restarts the reader for the next ticket.
            redemptionFragment.getBarcodeInput().setText("");
            redemptionFragment.startBarcodeReader();
        }
    }
}
