/*
 * Base for scan screens that fill one text field from any of three sources: the zxing camera view,
 * the hardware scanner drivers in the drivers list, or NFC reader mode. The init methods read
 * on/off switches from shared preferences and look up views, and onResume and onPause then start
 * and stop the camera, the NFC reader and the drivers together. A decoded barcode is written into
 * the field and all readers pause until startBarcodeReader runs again, for example when a failed
 * call's dialog is dismissed. The status and progress helpers do nothing when the layout lacks
 * those views.
 */
package hu.ixsazo.backstagemobile.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.newland.sdk.ModuleManage;

import hu.ixsazo.backstagemobile.MainActivity;
import hu.ixsazo.backstagemobile.R;
import hu.ixsazo.backstagemobile.activity.main.DeviceDriver;
import hu.ixsazo.backstagemobile.activity.main.NFCCallback;
import hu.ixsazo.backstagemobile.honeywell.HoneywellImagerDriver;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements BarcodeCallback so that decodeContinuous(this) delivers decoded codes to
 * barcodeResult, and NFCCallback so that NFC tags reach newNFCTagFound.
 */
public abstract class BaseBarcodeFragment extends BaseFragment implements BarcodeCallback, NFCCallback {

    private ImageSwitcher statusButton;
    protected DecoratedBarcodeView barcodeView;
    private ProgressBar progressLoading;
    private NfcAdapter nfcAdapter;
    /**
     * Built in onAttach, so it exists before onResume, onPause and the start and stop methods loop
     * over it.
     */
    private List<DeviceDriver> drivers;
    public ModuleManage moduleManage;
    /**
     * These defaults hold only until the init methods overwrite them from shared preferences. N700
     * mode is the one switch that starts off.
     */
    private boolean barcodeAutoSendEnabled = true;
    private boolean barcodeScanEnabled = true;
    private boolean n700NfcScanEnabled = false;
    private boolean useInternalCamera = true;
    private boolean nfcAutoSendEnabled = true;
    private boolean nfcScanEnabled = true;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The list is rebuilt on every attach, so a re-attached fragment gets a fresh driver
        // constructed with this fragment.
        drivers = new ArrayList<>();
        drivers.add(new HoneywellImagerDriver(this));
    }


    /**
     * Shared by all scan sources. initContinuousScan sets it, and initNFC overwrites it when NFC
     * is enabled. Only barcodeResult checks it for null.
     */
    private EditText scanTarget;

    protected void initContinuousScan(View view, int barcodeViewId, int scanTargetId) {
        setBarcodeScanEnabled(mListener.getSharedPreferences().getBoolean(getString(R.string.barcode_enable), true));
        // The camera is used only when barcode scanning is on: with barcode_enable false,
        // useInternalCamera is false even if the camera preference is true.
        setUseInternalCamera(isBarcodeScanEnabled() && mListener.getSharedPreferences().getBoolean(getString(R.string.barcode_use_internal_camera), true));
        barcodeView = view.findViewById(barcodeViewId);
        scanTarget = view.findViewById(scanTargetId);
        beepManager.setBeepEnabled(mListener.getSharedPreferences().getBoolean(getString(R.string.barcode_enable_beep), true));
        beepManager.setVibrateEnabled(mListener.getSharedPreferences().getBoolean(getString(R.string.barcode_enable_vibrate), true));

        // Read before the camera branch, so the auto-send switch is set even when the camera is
        // not used.
        barcodeAutoSendEnabled = mListener.getSharedPreferences().getBoolean(getString(R.string.barcode_post_automatically), true);
        // Without the camera, the preview is hidden and focus goes to the text field so input
        // lands there.
        if (!useInternalCamera()) {
            barcodeView.setVisibility(View.INVISIBLE);
            scanTarget.requestFocus();
            // Returning here starts no permission request and no decoding. Later start and stop
            // calls skip barcodeView because useInternalCamera() is false.
            return;
        }

        // The permission answer arrives later, so the boolean result is ignored and decoding is
        // set up either way.
        checkCameraPermission();
        barcodeView.setStatusText(getString(R.string.use_the_volume_keys_to_turn_on_flashlight));
        // Continuous decoding reports each result to barcodeResult, but the preview only runs once
        // startBarcodeReader calls barcodeView.resume().
        barcodeView.decodeContinuous(this);
    }

    protected void initNFC(View view, int textViewId) {
        setNfcScanEnabled(mListener.getSharedPreferences().getBoolean(getString(R.string.nfc_enable), true));
        setN700NfcScanEnabled(mListener.getSharedPreferences().getBoolean(getString(R.string.nfc_n700_enabled), false));
        nfcAutoSendEnabled = mListener.getSharedPreferences().getBoolean(getString(R.string.nfc_post_automatically), true);

        // When NFC is off, nfcAdapter stays null, so startNfcScanner and stopNfcScanner both
        // return at once.
        if (!isNfcScanEnabled()) {
            return;
        }

        scanTarget = view.findViewById(textViewId);

        // N700 mode only reveals a button with a fixed id, which the layout must contain. It never
        // sets nfcAdapter, so reader mode is not used in that mode.
        if (isN700NfcScanEnabled()) {
            Button button = view.findViewById(R.id.n700_nfc_scanning_button);
            button.setVisibility(View.VISIBLE);

        } else {
            NfcManager nfcManager = (NfcManager) getContext().getSystemService(Context.NFC_SERVICE);
            nfcAdapter = nfcManager.getDefaultAdapter();

            // A null default adapter means the device has no NFC. Clearing the flag makes later
            // startNfcScanner calls stop at their first check.
            if (nfcAdapter == null) {
                Log.d("backstage", "NFC not supported on this device");
                Toast.makeText(getContext(), R.string.nfc_not_supported, Toast.LENGTH_LONG).show();
                setNfcScanEnabled(false);
                return;
            }

            checkNFCPermission();
            Toast.makeText(getContext(), R.string.scanning_for_nfc_tag, Toast.LENGTH_SHORT).show();
        }
    }

    protected void initStatusButton(View view) {
        statusButton = view.findViewById(R.id.sw_status);
        // The status switcher is optional. When it is missing, progressLoading is never looked up
        // either, so showOkAnimation, showLoadAnimation and hideLoadingAnimation all do nothing.
        if (statusButton == null) {
            return;
        }

        // The factory makes ImageViews that fill the switcher, and showOkAnimation puts its
        // checkmark into them.
        statusButton.setFactory(new ViewSwitcher.ViewFactory() {
            public View makeView() {
                ImageView myView = new ImageView(getActivity().getApplicationContext());
                myView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                myView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                return myView;
            }
        });
        // Only an out animation is set: clearing the image fades the checkmark out over 2000 ms.
        Animation out = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
        out.setDuration(2000);
        statusButton.setOutAnimation(out);

        progressLoading = view.findViewById(R.id.progress_loading);
        if (progressLoading != null) {
            progressLoading.setIndeterminate(true);
        }
    }

    /**
     * Check for volume key events to turn on/off camera flashlight
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (useInternalCamera()) {
                    barcodeView.setTorchOff();
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (useInternalCamera()) {
                    barcodeView.setTorchOn();
                }
                return true;
        }
        return false;
    }

    protected boolean isBarcodeAutoSendEnabled() {
        return barcodeAutoSendEnabled;
    }

    protected boolean isNFCAutoSendEnabled() {
        return nfcAutoSendEnabled;
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        if(result.getText() == null ) {
            return;
        }

        if (scanTarget == null) {
            return;
        }

        // Suppresses repeats: if the field already holds "ABC", decoding "ABC" again is ignored.
        // Once the field is cleared, for example by the callFailed dismiss listener, "ABC" is
        // accepted again.
        if(result.getText().equals(scanTarget.getText().toString())) {
            return;
        }

        newBarcodeFound(result.getText());
    }

    /**
     * Moves the cursor to the end of the new text, then pauses the camera and every driver, so no
     * further code is taken until startBarcodeReader runs. Unlike barcodeResult, it does not check
     * scanTarget for null.
     */
    public void newBarcodeFound(String text) {
        scanTarget.setText(text);
        scanTarget.setSelection(text.length());
        stopBarcodeReader();
        beepManager.playBeepSoundAndVibrate();
    }

    public void setModuleManage(ModuleManage moduleManage) {
        this.moduleManage = moduleManage;
    }

    @Override
    public void newNFCTagFound(Tag tag) {
        Log.d("backstage", "Received new nfc tag "  + tag + " id: " + readNfcUID(tag));
        scanTarget.setText(readNfcUID(tag));
        scanTarget.setSelection(scanTarget.getText().toString().length());
    }

    /**
     * Turns the tag id into lowercase hex with two digits per byte, negative bytes included: the
     * id {0x04, (byte) 0xA1} gives "04a1", and an empty id gives "".
     */
    protected String readNfcUID(Tag tag) {
        StringBuilder sb = new StringBuilder();

        for(byte b: tag.getId()) {
            sb.append(String.format("%02x", b));
        }

        return sb.toString();
    }

    /**
     * BarcodeCallback requires this method, and this class leaves it empty.
     */
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
        // we're not looking for barcode displacements
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the camera, then NFC, then each driver's onResume. onPause stops the same parts
        // in the same order.
        startBarcodeReader();
        startNfcScanner();

        for (int i =0; i < drivers.size(); i++) {
            drivers.get(i).onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopBarcodeReader();
        stopNfcScanner();

        for (int i =0; i < drivers.size(); i++) {
            drivers.get(i).onPause();
        }
    }


    /**
     * barcodeView is only touched when the camera is in use. Drivers are suspended whatever that
     * setting is.
     */
    public void stopBarcodeReader() {
        if (useInternalCamera()) {
            barcodeView.pause();
        }

        for(int i =0; i < drivers.size(); i++) {
            drivers.get(i).suspendScan();
        }
    }

    public void startBarcodeReader() {
        if (useInternalCamera()) {
            barcodeView.resume();
        }

        for(int i =0; i < drivers.size(); i++) {
            drivers.get(i).continueScan();
        }
    }

    public void startNfcScanner() {
        if (! isNfcScanEnabled()) {
            return;
        }

        if (nfcAdapter == null) {
            return;
        }

        Log.d("backstage", "NFC Scanning started");
        // Reader mode polls only NFC-A and skips the NDEF check, so the tag id is read without
        // looking at its content. The callback is handed to the UI thread before it touches views.
        nfcAdapter.enableReaderMode(getActivity(),  new NfcAdapter.ReaderCallback() {
            @Override
            public void onTagDiscovered(final Tag tag) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        newNFCTagFound (tag);
                    }
                });
            }
        }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
    }

    public void stopNfcScanner() {
        // This is gated only on the adapter, which is set only when NFC was enabled in initNFC.
        if (nfcAdapter == null) {
            return;
        }

        Log.d("backstage", "NFC Scanning stopped");
        nfcAdapter.disableReaderMode(getActivity());
    }

    @Override
    protected AlertDialog callFailed(int code, String errorMessage) {
        // Wraps the base error dialog. Dismissing it clears the field and restarts reading, so the
        // same code can then be scanned again past the repeat check.
        AlertDialog alert = super.callFailed(code, errorMessage);
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                scanTarget.setText("");
                startBarcodeReader();
            }
        });

        return alert;
    }

    /**
     * Returns true only if the permission is already held. false means a request has started, and
     * its answer goes to the activity under MainActivity.MY_PERMISSIONS_REQUEST_CAMERA.
     */
    protected boolean checkCameraPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, MainActivity.MY_PERMISSIONS_REQUEST_CAMERA);
            return false;
        }
        return true;
    }

    protected boolean checkNFCPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.NFC);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.NFC}, MainActivity.MY_PERMISSIONS_REQUEST_NFC);
            return false;
        }
        return true;
    }

    /**
     * A non-null event id is required. Without one, the warning is shown and false is returned.
     */
    protected boolean checkEventSelected() {
        if (mListener.getEventId() != null) {
            return true;
        }

        displayEventSelectionWarning ();
        return false;
    }

    protected void displayEventSelectionWarning () {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.warning)
                .setMessage(R.string.please_select_event);
        // The single "ok" button leads straight to the event selector.
        dialog.setNeutralButton("ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mListener.showEventSelector();
            }
        });

        AlertDialog alert = dialog.create();
        alert.show();
    }

    protected void showOkAnimation() {
        if (statusButton == null) {
            return;
        }

        statusButton.setImageResource(R.drawable.ic_checkmark);
        // The timer finishes after 500 ms. Its 1000 ms tick interval is longer than that, so only
        // onFinish does anything.
        new CountDownTimer(500, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // Resource 0 clears the image, which starts the 2000 ms fade-out.
                statusButton.setImageResource(0);
            }
        }.start();
    }

    protected void showLoadAnimation() {
        if (progressLoading == null) {
            return;
        }

        progressLoading.setVisibility(View.VISIBLE);
    }

    protected void hideLoadingAnimation() {
        if (progressLoading == null) {
            return;
        }

        // INVISIBLE, not GONE, so the bar keeps its layout space.
        progressLoading.setVisibility(View.INVISIBLE);
    }

    public void setN700NfcScanEnabled(boolean n700NfcScanEnabled) {
        this.n700NfcScanEnabled = n700NfcScanEnabled;
    }

    public boolean isN700NfcScanEnabled() {
        return n700NfcScanEnabled;
    }

    public void setBarcodeScanEnabled(boolean barcodeScanEnabled) {
        this.barcodeScanEnabled = barcodeScanEnabled;
    }

    public boolean isBarcodeScanEnabled() {
        return barcodeScanEnabled;
    }

    public void setNfcScanEnabled(boolean nfcScanEnabled) {
        this.nfcScanEnabled = nfcScanEnabled;
    }

    public boolean isNfcScanEnabled() {
        return nfcScanEnabled;
    }

    public void setUseInternalCamera(boolean useInternalCamera) {
        this.useInternalCamera = useInternalCamera;
    }

    /**
     * Every barcodeView call in this class is gated on this flag.
     */
    public boolean useInternalCamera() {
        return useInternalCamera;
    }
}
