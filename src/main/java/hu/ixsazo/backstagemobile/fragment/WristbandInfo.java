/*
 * Looks up the full information for a scanned wristband at the current POS and event and opens it
 * on a new screen. runAction sends the request and starts the load animation. A successful reply
 * signals OK, ends the action and passes the result to a new StockItemInfo fragment through the
 * listener. Error replies go to callFailed and network failures to the listener, and each is
 * followed by actionDone.
 */
package hu.ixsazo.backstagemobile.fragment;

import android.util.Log;

import hu.ixsazo.backstagemobile.R;
import hu.ixsazo.backstagemobile.retrofit.APIError;
import hu.ixsazo.backstagemobile.retrofit.StockItemInfoResult;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A simple {@link Fragment} subclass.
 */
public class WristbandInfo extends SimpleBarcodeFragment {

    public WristbandInfo() {
        // Required empty public constructor
    }

    @Override
    protected int getSendButtonName() {
        return R.string.info;
    }

    @Override
    protected int getTitle() {
        return R.string.wristband_info;
    }

    @Override
    protected void runAction(String barcode) {
        Call<StockItemInfoResult> call = mListener
                .backend()
                .stockItemInfo(
                        mListener.getPOS(),
                        mListener.getEventId(),
                        barcode
                );

        call.enqueue(new Callback<StockItemInfoResult>() {
            @Override
            public void onResponse(Call<StockItemInfoResult> call, Response<StockItemInfoResult> response) {
                // The screen was left while the call ran, so its view is gone: the answer is
                // dropped, and the action ends so the screen checks again when it comes back.
                if (getView() == null) {
                    actionDone();
                    return;
                }
                Log.d("backstage", "Stock item info call done");
                // Only a successful reply reaches the info screen. Error replies stop here with
                // callFailed and actionDone.
                if (response.isSuccessful()) {
                    // Change UI
                    callWasSuccessful(response.code(), response.body());
                } else {
                    // change UI
                    APIError error = mListener.serviceGenerator().parseError(response);
                    callFailed(error.getStatus(), error.getMessage());

                    actionDone();
                }
            }

            @Override
            public void onFailure(Call<StockItemInfoResult> call, Throwable t) {
                // change UI
                Log.d("retrofit", "Failed request, error:" + t.getMessage());

                // A network failure has no API status, so the listener is told about the
                // throwable, and the current screen stays open.
                mListener.notifyAboutNetworkIssue(t);

                actionDone();
            }
        });

        showLoadAnimation();
    }

    /**
     * Unlike the other scan screens, this success path does not restart the barcode reader. It
     * ends the action and then shows the info fragment.
     */
    protected void callWasSuccessful(int code, StockItemInfoResult result) {
        setInputText("");

        beepManager.playBeepSound(1);
        showOkAnimation();

        actionDone();

        // The result goes in through newInstance so it is stored in the new fragment's arguments.
        // showFragment is called after actionDone, so the action on this screen is already ended.
        StockItemInfo fragmentInfo = StockItemInfo.newInstance(result);
        mListener.showFragment(fragmentInfo);
    }
}
