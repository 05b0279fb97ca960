/*
 * Base for screens that send one wristband or barcode code to the backend and show the answer in a
 * sliding result window. Input comes from the camera scanner, NFC, an N700 NFC reader task or
 * typing. prepareAction trims it, ignores it while a call is in flight, stops the reader, records
 * it as lastBarcode and passes it to the subclass's runAction. callInProgress is the shared busy
 * flag, and only actionDone clears it. showResultWindow displays a result; for granted results, a
 * countdown can close the window unless the user freezes it.
 */
package hu.ixsazo.backstagemobile.fragment;

import android.graphics.Bitmap;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.constraint.ConstraintLayout;
import android.transition.Slide;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import hu.ixsazo.backstagemobile.R;
import hu.ixsazo.backstagemobile.activity.main.AsyncTaskCompleteListener;
import hu.ixsazo.backstagemobile.activity.main.N700NfcScanTask;
import hu.ixsazo.backstagemobile.retrofit.APIError;
import hu.ixsazo.backstagemobile.retrofit.ApiStatus;
import hu.ixsazo.backstagemobile.retrofit.CheckinData;
import hu.ixsazo.backstagemobile.retrofit.StockItemInfoResult;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class SimpleBarcodeFragment extends BaseBarcodeFragment {

    /**
     * Auto-close delay in milliseconds (3 s). It is also the progress bar's maximum, so the bar
     * counts down in millisecond units.
     */
    protected static final int RESULTS_CLOSE = 3000;
    protected Button btnCloseResults;
    protected Button btnFreezeResults;
    protected ImageButton btnWristbandInfo;
    protected ProgressBar progressClose;
    /**
     * The running auto-close countdown, or null when none is running. closeResultsWindow and
     * freezeResultsWindow both cancel it and clear it.
     */
    private CountDownTimer resultsCloseTimer;
    /**
     * True from the moment prepareAction hands a code to runAction until actionDone; while it is
     * true, further sends are ignored.
     */
    protected boolean callInProgress = false;
    /**
     * The code from the latest send; the wristband info button looks this code up.
     */
    protected String lastBarcode;

    /**
     * Label above the input. Subclasses may override it; the default is the wristband string.
     */
    protected int getBarcodeInputLabel() {
        return R.string.wristband;
    }
    public SimpleBarcodeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_simple, container, false);
        initContinuousScan(view, R.id.barcode_scanner, R.id.barcodeText);
        initNFC(view, R.id.barcodeText);
        initStatusButton(view);
        Button btn = view.findViewById(R.id.barcode_check_button);
        Button n700NfcScanButton = view.findViewById(R.id.n700_nfc_scanning_button);
        btn.setText(getSendButtonName());
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareAction();
            }
        });
        n700NfcScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled until the task reports, so only one N700 read runs at a
                // time. It is enabled again only if the view still exists.
                n700NfcScanButton.setEnabled(false);
                Toast.makeText(getContext(), "N700 NFC Scanning", Toast.LENGTH_SHORT).show();
                // The task reads the card and passes back a string through onTaskComplete; an
                // empty result counts as a failed read.
                N700NfcScanTask asyncTask = new N700NfcScanTask(moduleManage, getContext(), new AsyncTaskCompleteListener<String>() {
                    @Override
                    public void onTaskComplete(String result) {
                        // The screen was left while the card was read, so its view is gone: the
                        // serial is dropped.
                        if (getView() == null) {
                            return;
                        }
                        // A non-empty serial goes through the same prepareAction path as typed
                        // input, so the empty and busy checks still apply.
                        if (result.length() > 0) {
                            setInputText(result);
                            prepareAction();
                        } else {
                            Toast.makeText(getContext(), "TRY AGAIN", Toast.LENGTH_SHORT).show();
                        }
                        n700NfcScanButton.setEnabled(true);
                    }
                });
                asyncTask.execute();
            }
        });
        ((TextView)view.findViewById(R.id.str_barcode_label)).setText(getBarcodeInputLabel());
        btnCloseResults = view.findViewById(R.id.btn_checkin_close);
        btnCloseResults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeResultsWindow();
            }
        });
        btnFreezeResults = view.findViewById(R.id.btn_checkin_freeze);
        btnFreezeResults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                freezeResultsWindow();
            }
        });
        btnWristbandInfo = view.findViewById(R.id.btn_wristband_info);
        btnWristbandInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWristbandInfo();
            }
        });
        progressClose = view.findViewById(R.id.results_close_progress);
        // Determinate mode, so the countdown can show the time remaining.
        progressClose.setIndeterminate(false);
        return view;
    }


    /**
     * String resource for the send button's text, set in onCreateView.
     */
    @StringRes
    abstract protected int getSendButtonName();
    @StringRes abstract protected int getTitle();

    @Override
    public void onResume() {
        super.onResume();
        mListener.setNavbarTitle(getTitle());
        checkEventSelected();
    }

    @Override
    public void newBarcodeFound(String barcode) {
        super.newBarcodeFound(barcode);
        // As in the other barcode screens, a scan triggers the send only when auto-send is enabled
        // for that input kind.
        if (isBarcodeAutoSendEnabled()) {
            prepareAction();
        }
    }

    @Override
    public void newNFCTagFound(Tag tag) {
        super.newNFCTagFound(tag);
        if (isNFCAutoSendEnabled()) {
            prepareAction();
        }
    }

    /**
     * For example, the input " ABC123 " is sent as "ABC123". Empty input restarts the reader
     * instead. While a call is running, the new code is dropped without notice, and its text stays
     * in the field.
     */
    protected void prepareAction() {
        EditText text = getView().findViewById(R.id.barcodeText);
        final String barcode = text.getText().toString().trim();
        if (barcode.isEmpty()) {
            startBarcodeReader();
            return;
        }
        if (callInProgress) {
            return;
        }
        // Stopping the reader keeps new scans from arriving during the call.
        stopBarcodeReader();
        callInProgress = true;
        lastBarcode = barcode;
        runAction(barcode);
    }

    protected void setInputText(String text) {
        EditText editText = getView().findViewById(R.id.barcodeText);
        editText.setText(text);
    }

    /**
     * The subclass sends the code here. actionDone must run at some point afterwards, or every
     * later send is ignored.
     */
    protected abstract void runAction(String barcode);

    /**
     * Clears the busy flag and stops the loading animation; the result window stays open.
     */
    protected void actionDone() {
        Log.d("backstage", "action done");
        callInProgress = false;
        hideLoadingAnimation();
    }

    /**
     * Fills the result window and slides it in. Only ACCESS_DENIED gets the failed colour; every
     * other status gets the passed colour. When check-in data is given, the name, country, gender
     * and document photo rows are shown, each one hidden when its value is absent.
     */
    protected void showResultWindow(int status, String message, CheckinData checkinData) {
        View resultsView = getView().findViewById(R.id.barcode_result_window);
        TextView resultText = resultsView.findViewById(R.id.result_message);
        resultText.setText(message);
        if (status == ApiStatus.ACCESS_DENIED) {
            resultText.setBackgroundColor(getResources().getColor(R.color.dialogFailed));
        } else {
            resultText.setBackgroundColor(getResources().getColor(R.color.dialogPassed));
        }
        if (checkinData != null) {
            resultsView.findViewById(R.id.include_checkin_data).setVisibility(View.VISIBLE);
            ((TextView)resultsView.findViewById(R.id.checkin_names)).setText(checkinData.getName());
            ((TextView)resultsView.findViewById(R.id.checkin_country)).setText(checkinData.getCountry());
            ((TextView)resultsView.findViewById(R.id.checkin_sex)).setText(getString(checkinData.getGenderResource()));

            resultsView.findViewById(R.id.checkin_str_country).setVisibility(checkinData.hasCountry() ? View.VISIBLE : View.GONE);
            resultsView.findViewById(R.id.checkin_str_sex).setVisibility(checkinData.hasGender() ? View.VISIBLE : View.GONE);
            resultsView.findViewById(R.id.checkin_names).setVisibility(checkinData.hasName() ? View.VISIBLE : View.GONE);
            try {
                // If building the bitmap throws IllegalArgumentException, only the photo is hidden
                // and the rest of the result still shows.
                Bitmap picture = checkinData.getDocumentPictureBitmap();
                if (picture != null) {
                    ((ImageView)resultsView.findViewById(R.id.checkin_photo)).setImageBitmap(picture);
                    resultsView.findViewById(R.id.checkin_photo).setVisibility(View.VISIBLE);
                } else {
                    resultsView.findViewById(R.id.checkin_photo).setVisibility(View.GONE);
                }
            } catch (IllegalArgumentException e) {
                resultsView.findViewById(R.id.checkin_photo).setVisibility(View.GONE);
            }
        } else {
            resultsView.findViewById(R.id.include_checkin_data).setVisibility(View.GONE);
        }
        // The transition has to begin before the visibility change so that the slide animates it.
        TransitionManager.beginDelayedTransition((ViewGroup) getView(), new Slide());
        resultsView.setVisibility(View.VISIBLE);
        startCountDownToClose(status);
    }

    /**
     * Any earlier countdown is cancelled first, so a countdown from a previous result cannot close
     * this one.
     */
    protected void startCountDownToClose(int status) {
        if (resultsCloseTimer != null) {
            resultsCloseTimer.cancel();
            resultsCloseTimer = null;
        }
        // Auto-close runs only for ACCESS_GRANTED with the auto-continue preference on (default
        // true); in that case the close button shrinks and the freeze button and progress bar
        // appear. Any other status, or the preference off, gives a stretched close button with no
        // countdown.
        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getString(R.string.network_auto_continue), true) && status == ApiStatus.ACCESS_GRANTED) {
            setBtnCloseSmall();
            btnFreezeResults.setVisibility(View.VISIBLE);
            progressClose.setVisibility(View.VISIBLE);
            progressClose.setMax(RESULTS_CLOSE);
            progressClose.setProgress(RESULTS_CLOSE);
            // Ticks every 20 ms, which is about 150 updates over 3000 ms. Each tick sets the bar
            // to the milliseconds left, for example 1500 halfway through.
            resultsCloseTimer = new CountDownTimer(RESULTS_CLOSE, 20) {

                public void onTick(long millisUntilFinished) {
                    progressClose.setProgress((int) millisUntilFinished);
                }

                public void onFinish() {
                    closeResultsWindow();
                }
            }.start();
        } else {
            setBtnCloseLarge();
            progressClose.setVisibility(View.INVISIBLE);
            btnFreezeResults.setVisibility(View.GONE);
        }
    }

    protected void setBtnCloseLarge() {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)btnCloseResults.getLayoutParams();
        // In a ConstraintLayout, a width of 0 means match constraints, so the button stretches
        // across its constraints. The early return skips a needless relayout.
        if (params.width == 0) {
            return;
        }
        params.width = 0;
        btnCloseResults.setLayoutParams(params);
    }

    protected void setBtnCloseSmall() {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)btnCloseResults.getLayoutParams();
        // WRAP_CONTENT shrinks the button to its text so that the freeze button fits beside it.
        // The early return again skips a relayout.
        if (params.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            return;
        }
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        btnCloseResults.setLayoutParams(params);
    }

    protected void closeResultsWindow() {
        // With no view there is nothing to hide, so the method returns early and leaves the timer
        // as it is.
        if (getView() == null) {
            return;
        }
        TransitionManager.beginDelayedTransition((ViewGroup) getView(), new Slide());
        getView().findViewById(R.id.barcode_result_window).setVisibility(View.INVISIBLE);
        // Cancelling keeps the countdown from closing a later result; dropping the reference makes
        // a later freeze do nothing.
        if (resultsCloseTimer != null) {
            resultsCloseTimer.cancel();
        }
        resultsCloseTimer = null;
    }

    /**
     * Stops the auto-close and refills the bar, so the window stays until it is closed by hand. A
     * second press does nothing, because the timer reference is already null.
     */
    protected void freezeResultsWindow() {
        if (resultsCloseTimer == null) {
            return;
        }
        resultsCloseTimer.cancel();
        resultsCloseTimer = null;
        progressClose.setProgress(RESULTS_CLOSE);
    }

    /**
     * Pauses the countdown while stock item info for lastBarcode loads. On success, the info
     * screen is shown through the listener's showFragment.
     */
    protected void showWristbandInfo() {
        if (resultsCloseTimer != null) {
            resultsCloseTimer.cancel();
        }
        Call<StockItemInfoResult> call = mListener.backend().stockItemInfo(mListener.getPOS(), mListener.getEventId(), lastBarcode);
        call.enqueue(new Callback<StockItemInfoResult>() {
            @Override
            public void onResponse(Call<StockItemInfoResult> call, retrofit2.Response<StockItemInfoResult> response) {
                Log.d("backstage", "Stock item info call done");
                if (response.isSuccessful()) {
                    StockItemInfo fragmentInfo = StockItemInfo.newInstance(response.body());
                    mListener.showFragment(fragmentInfo);
                } else {
                    // On an API error, and also on a network failure, actionDone runs, which
                    // clears callInProgress too.
                    APIError error = mListener.serviceGenerator().parseError(response);
                    callFailed(error.getStatus(), error.getMessage());
                    actionDone();
                }
            }

            @Override
            public void onFailure(Call<StockItemInfoResult> call, Throwable t) {
                Log.d("retrofit", "Failed request, error:" + t.getMessage());
                mListener.notifyAboutNetworkIssue(t);
                actionDone();
            }
        });
    }

}
