/*
 * Scan screen that looks up the boarding pass for a scanned code. runAction sends the POS, the
 * barcode and the event id to the backend and shows the loading indicator. On success the input is
 * cleared, a beep and checkmark are given, and BoardingPassFragment opens with the result. Every
 * reply path calls actionDone, and NFC is forced off.
 */
package hu.ixsazo.backstagemobile.fragment;

import android.util.Log;

import hu.ixsazo.backstagemobile.R;
import hu.ixsazo.backstagemobile.retrofit.APIError;
import hu.ixsazo.backstagemobile.retrofit.BoardingPassResult;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This fragment sends a boarding pass barcode to the backend and shows the boarding pass info
 */

public class BoardingPassScan extends SimpleBarcodeFragment {

    /**
     * Supplies the button label, title and input label for this screen.
     */
    @Override
    protected int getSendButtonName () {
        return R.string.info;
    }

    @Override
    protected int getTitle() {
        return R.string.boarding_pass;
    }

    @Override
    protected int getBarcodeInputLabel() {
        return R.string.boarding_pass_barcode;
    }

    @Override
    protected void runAction(String barcode) {
        Call<BoardingPassResult> call = mListener.backend().boardingPass (mListener.getPOS(), barcode, mListener.getEventId());
        call.enqueue(new Callback<BoardingPassResult>() {
            @Override
            public void onResponse(Call<BoardingPassResult> call, Response<BoardingPassResult> response) {
                // The screen was left while the call ran, so its view is gone: the answer is
                // dropped, and the action ends so the screen checks again when it comes back.
                if (getView() == null) {
                    actionDone();
                    return;
                }
                // From here the view is known to exist, so dialogs and animations can be shown.
                Log.d("backstage", "Boarding pass call done");
                if (response.isSuccessful()) {
                    callWasSuccessful(response.code(), response.body());
                } else {
                    APIError error = mListener.serviceGenerator().parseError(response);
                    // An error reply shows the failure dialog, then ends the action.
                    callFailed(error.getStatus(), error.getMessage());
                    actionDone();
                }
            }

            @Override
            public void onFailure(Call<BoardingPassResult> call, Throwable t) {
                Log.d("retrofit", "Failed request, error:" + t.getMessage());
                // A transport failure shows no dialog here; it only notifies the listener and ends
                // the action.
                mListener.notifyAboutNetworkIssue(t);
                actionDone();
            }
        });

        // Called right after enqueue, so the indicator is already visible when any reply arrives.
        showLoadAnimation();
    }

    protected void callWasSuccessful(int code, BoardingPassResult result) {
        // The input is cleared before the result screen opens.
        setInputText("");
        beepManager.playBeepSound(1);
        showOkAnimation();
        // The action ends before the result fragment is shown.
        actionDone();

        BoardingPassFragment fragment = BoardingPassFragment.newInstance (result);
        mListener.showFragment(fragment);
    }

    /**
     * Always false, whatever the nfc_enable preference says, so initNFC and startNfcScanner stop
     * at their enabled checks and NFC reader mode never starts here.
     */
    @Override
    public boolean isNfcScanEnabled () {
        return false;
    }
}
