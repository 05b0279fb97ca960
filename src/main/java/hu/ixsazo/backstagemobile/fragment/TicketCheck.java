/*
 * Checks one ticket barcode against the backend for the current POS and reports whether the ticket
 * is valid. runAction sends the check asynchronously and starts the load animation. The callback
 * then leads to callWasSuccessful, to callFailed, or to a network-issue notice. Each of these
 * paths makes exactly one actionDone call.
 */
package hu.ixsazo.backstagemobile.fragment;

import android.app.AlertDialog;
import android.util.Log;

import hu.ixsazo.backstagemobile.R;
import hu.ixsazo.backstagemobile.retrofit.APIError;
import hu.ixsazo.backstagemobile.retrofit.BarcodeCheckResult;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A simple {@link Fragment} subclass.
 */
public class TicketCheck extends SimpleBarcodeFragment {

    public TicketCheck() {
        // Required empty public constructor
    }

    @Override
    protected int getSendButtonName() {
        return R.string.check;
    }

    @Override
    protected int getTitle() {
        return R.string.ticket_check;
    }

    @Override
    protected int getBarcodeInputLabel() {
        return R.string.barcode_identifier;
    }

    @Override
    protected void runAction(String barcode) {
        Call<BarcodeCheckResult> call = mListener.backend().barcodeCheck(
                mListener.getPOS(),
                barcode,
                true
        );

        // enqueue returns at once, so the load animation below starts before any answer arrives.
        // Retrofit on Android delivers these callbacks on the main thread, so they can update
        // views.
        call.enqueue(new Callback<BarcodeCheckResult>() {
            @Override
            public void onResponse(Call<BarcodeCheckResult> call, Response<BarcodeCheckResult> response) {
                // The screen was left while the call ran, so its view is gone: the answer is
                // dropped, and the action ends so the screen checks again when it comes back.
                if (getView() == null) {
                    actionDone();
                    return;
                }
                // On success, actionDone is left to callWasSuccessful. On an error reply, the body
                // is parsed into an APIError, and its status and message go to callFailed.
                if (response.isSuccessful()) {
                    // Change UI
                    callWasSuccessful(response.body());
                } else {
                    // change UI
                    APIError error = mListener.serviceGenerator().parseError(response);
                    callFailed(error.getStatus(), error.getMessage());

                    actionDone();
                }
            }

            @Override
            public void onFailure(Call<BarcodeCheckResult> call, Throwable t) {
                // change UI
                Log.d("retrofit", "Failed request, error:" + t.getMessage());

                // A transport failure, such as no connection or a timeout, has no API status, so
                // the listener is given the throwable and callFailed is not used.
                mListener.notifyAboutNetworkIssue(t);

                actionDone();
            }
        });

        showLoadAnimation();
    }

    protected void callWasSuccessful(BarcodeCheckResult response) {
        // The dialog uses the GreenDialog style and shows the name from the result under the
        // valid-ticket title.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.GreenDialog);

        // The input is cleared before the dialog opens, so the field is empty for the next scan.
        setInputText("");

        dialog
            .setTitle(R.string.the_ticket_is_valid)
            .setIcon(R.drawable.ic_check_black_24dp)
            .setMessage(response.getName());
        dialog.show();

        beepManager.playBeepSound(1);
        showOkAnimation();

        // The action ends before the reader is restarted, so startBarcodeReader runs with no check
        // in progress.
        actionDone();

        startBarcodeReader();
    }
}
