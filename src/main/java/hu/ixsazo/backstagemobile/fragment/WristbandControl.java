/*
 * Sends a scanned wristband barcode, with the current POS and event, to the backend's stock item
 * control call and reports the access decision. runAction sends the request and starts the load
 * animation. A successful reply goes to callWasSuccessful, which signals grant or refusal by
 * sound, ends the action, restarts the reader and opens the result window. Error replies go to
 * callFailed and network failures to the listener, and each is followed by actionDone.
 */
package hu.ixsazo.backstagemobile.fragment;

import android.util.Log;

import hu.ixsazo.backstagemobile.R;
import hu.ixsazo.backstagemobile.retrofit.APIError;
import hu.ixsazo.backstagemobile.retrofit.ApiStatus;
import hu.ixsazo.backstagemobile.retrofit.CheckinData;
import hu.ixsazo.backstagemobile.retrofit.StockItemControlResult;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A simple {@link Fragment} subclass.
 */
public class WristbandControl extends SimpleBarcodeFragment {

    /**
     * getBarcodeInputLabel is not overridden, so the label comes from SimpleBarcodeFragment.
     */
    public WristbandControl() {
        // Required empty public constructor
    }

    @Override
    protected int getSendButtonName() {
        return R.string.check;
    }

    @Override
    protected int getTitle() {
        return R.string.wristband_control;
    }

    @Override
    protected void runAction(String barcode) {
        Call<StockItemControlResult> call = mListener.backend().stockItemControl(
                mListener.getPOS(),
                mListener.getEventId(),
                barcode
        );

        call.enqueue(new Callback<StockItemControlResult>() {
            @Override
            public void onResponse(Call<StockItemControlResult> call, Response<StockItemControlResult> response) {
                // The screen was left while the call ran, so its view is gone: the answer is
                // dropped, and the action ends so the screen checks again when it comes back.
                if (getView() == null) {
                    actionDone();
                    return;
                }
                // A successful reply passes the access status, message and check-in data from the
                // body as separate arguments, so the body must be non-null here.
                if (response.isSuccessful()) {
                    // Change UI
                    callWasSuccessful(response.body().getAccessStatus(), response.body().getMessage(), response.body().getCheckinData());
                } else {
                    // change UI
                    APIError error = mListener.serviceGenerator().parseError(response);
                    callFailed(error.getStatus(), error.getMessage());

                    actionDone();
                }
            }

            @Override
            public void onFailure(Call<StockItemControlResult> call, Throwable t) {
                // change UI
                Log.d("retrofit", "Failed request, error:" + t.getMessage());

                // A network failure has no API status, so only the listener's network notice is
                // shown and no result window opens.
                mListener.notifyAboutNetworkIssue(t);

                actionDone();
            }
        });

        showLoadAnimation();
    }

    protected void callWasSuccessful(int accessStatus, String message, CheckinData checkinData) {
        Log.d("control","received info");
        setInputText("");

        // Only ApiStatus.ACCESS_GRANTED counts as granted, giving beep 1 and the OK animation.
        // Every other status gives beep 2 with vibration and no OK animation.
        if(accessStatus == ApiStatus.ACCESS_GRANTED) {
            beepManager.playBeepSound(1);
            showOkAnimation();
        } else {
            beepManager.playBeepSoundAndVibrate(2);
        }

        // The action ends and the reader restarts before the result window opens, so the reader is
        // already running when the window appears.
        actionDone();
        startBarcodeReader();

        // The result window gets the raw status, so it is shown for refusals as well as grants,
        // together with the message and any check-in data.
        showResultWindow(accessStatus, message, checkinData);
    }
}
