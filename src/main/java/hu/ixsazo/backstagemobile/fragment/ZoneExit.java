/*
 * Records a zone exit for a scanned barcode at the current POS and event and shows the access
 * decision the backend returns. runAction sends the request and starts the load animation. A
 * successful reply goes to callWasSuccessful, which signals the decision by sound, ends the
 * action, restarts the reader and opens the result window. Error replies go to callFailed and
 * network failures to the listener, and each is followed by actionDone.
 */
package hu.ixsazo.backstagemobile.fragment;

import android.util.Log;

import hu.ixsazo.backstagemobile.R;
import hu.ixsazo.backstagemobile.retrofit.APIError;
import hu.ixsazo.backstagemobile.retrofit.ApiStatus;
import hu.ixsazo.backstagemobile.retrofit.CheckinData;
import hu.ixsazo.backstagemobile.retrofit.ZoneExitResult;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ZoneExit extends SimpleBarcodeFragment {

    public ZoneExit() {
        // Required empty public constructor
    }

    @Override
    protected int getSendButtonName() {
        return R.string.exit;
    }

    @Override
    protected int getTitle() {
        // The title and the send button both use the exit string.
        return R.string.exit;
    }

    @Override
    protected void runAction(String barcode) {
        Call<ZoneExitResult> call = mListener.backend().zoneExit(
                mListener.getPOS(),
                mListener.getEventId(),
                barcode
        );

        call.enqueue(new Callback<ZoneExitResult>() {
            @Override
            public void onResponse(Call<ZoneExitResult> call, Response<ZoneExitResult> response) {
                // The screen was left while the call ran, so its view is gone: the answer is
                // dropped, and the action ends so the screen checks again when it comes back.
                if (getView() == null) {
                    actionDone();
                    return;
                }
                // On success, the HTTP code, access status, message and check-in data are taken
                // from the reply, so the body must be non-null here.
                if (response.isSuccessful()) {
                    // Change UI
                    callWasSuccessful(response.code(), response.body().getAccessStatus(), response.body().getMessage(), response.body().getCheckinData());
                } else {
                    // change UI
                    APIError error = mListener.serviceGenerator().parseError(response);
                    callFailed(error.getStatus(), error.getMessage());

                    actionDone();
                }
            }

            @Override
            public void onFailure(Call<ZoneExitResult> call, Throwable t) {
                // change UI
                Log.d("retrofit", "Failed request, error:" + t.getMessage());

                // A network failure has no API status, so the listener is given the throwable and
                // no result window opens.
                mListener.notifyAboutNetworkIssue(t);

                actionDone();
            }
        });

        showLoadAnimation();
    }

    protected void callWasSuccessful(int code, int status, String message, CheckinData checkinData) {
        setInputText("");

        // Only ApiStatus.ACCESS_GRANTED gives beep 1 and the OK animation. Any other status gives
        // beep 2 with vibration.
        if(status == ApiStatus.ACCESS_GRANTED) {
            beepManager.playBeepSound(1);
            showOkAnimation();
        } else {
            beepManager.playBeepSoundAndVibrate(2);
        }

        // The action ends and the reader restarts before the result window opens, so scanning is
        // ready again while the window shows the outcome.
        actionDone();

        startBarcodeReader();

        // Refusals reach the result window too, together with the server message and any check-in
        // data.
        showResultWindow(status, message, checkinData);
    }
}
