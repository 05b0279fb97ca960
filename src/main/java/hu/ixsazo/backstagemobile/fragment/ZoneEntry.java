/*
 * Records a zone entry for a scanned barcode at the current POS and event and shows whether access
 * was granted. runAction sends the request and starts the load animation. A successful reply goes
 * to callWasSuccessful, which signals the decision by sound, ends the action, restarts the reader
 * and opens the result window. Error replies go to callFailed and network failures to the
 * listener, and each is followed by actionDone.
 */
package hu.ixsazo.backstagemobile.fragment;

import android.util.Log;

import hu.ixsazo.backstagemobile.R;
import hu.ixsazo.backstagemobile.retrofit.APIError;
import hu.ixsazo.backstagemobile.retrofit.ApiStatus;
import hu.ixsazo.backstagemobile.retrofit.CheckinData;
import hu.ixsazo.backstagemobile.retrofit.ZoneEntryResult;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * There is no explicit constructor; Java's implicit public no-argument constructor is the one the
 * system uses to recreate the fragment.
 */
public class ZoneEntry extends SimpleBarcodeFragment {

    @Override
    protected int getSendButtonName() {
        return R.string.entry;
    }

    @Override
    protected int getTitle() {
        // The title and the send button both use the entry string.
        return R.string.entry;
    }

    @Override
    protected void runAction(String barcode) {
        Call<ZoneEntryResult> call = mListener.backend().zoneEnter(
                mListener.getPOS(),
                mListener.getEventId(),
                barcode
        );

        call.enqueue(new Callback<ZoneEntryResult>() {
            @Override
            public void onResponse(Call<ZoneEntryResult> call, Response<ZoneEntryResult> response) {
                // The screen was left while the call ran, so its view is gone: the answer is
                // dropped, and the action ends so the screen checks again when it comes back.
                if (getView() == null) {
                    actionDone();
                    return;
                }
                Log.d("backstage", "Zone entry call done");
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
            public void onFailure(Call<ZoneEntryResult> call, Throwable t) {
                // change UI
                Log.d("retrofit", "Failed request, error:" + t.getMessage());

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
