/*
 * Connects a barcode fragment to an external data collection service through broadcasts. onResume
 * registers barcodeDataReceiver for ACTION_BARCODE_DATA and then claims the imager, which asks the
 * service to send scans with that action. onPause releases the imager and unregisters the
 * receiver. Each received intent goes through onIntentReceived, which passes the data to the
 * fragment on its UI thread, but only while running is true. Claiming and releasing set running,
 * and suspendScan and continueScan switch it in between.
 */
package hu.ixsazo.backstagemobile.honeywell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import hu.ixsazo.backstagemobile.activity.main.DeviceDriver;
import hu.ixsazo.backstagemobile.fragment.BaseBarcodeFragment;

public class HoneywellImagerDriver implements DeviceDriver {

    private static final String ACTION_CLAIM_SCANNER = "com.honeywell.aidc.action.ACTION_CLAIM_SCANNER";
    private static final String ACTION_RELEASE_SCANNER = "com.honeywell.aidc.action.ACTION_RELEASE_SCANNER";
    private static final String ACTION_BARCODE_DATA = "hu.ixsazo.backstagemobile.action.BARCODE_DATA";

    private static final String EXTRA_SCANNER = "com.honeywell.aidc.extra.EXTRA_SCANNER";
    private static final String EXTRA_PROFILE = "com.honeywell.aidc.extra.EXTRA_PROFILE";
    private static final String EXTRA_PROPERTIES = "com.honeywell.aidc.extra.EXTRA_PROPERTIES";

    private BaseBarcodeFragment fragment;
    /**
     * Gates delivery: barcodes that arrive while this is false are dropped, not queued.
     */
    private boolean running = false;

    public HoneywellImagerDriver(BaseBarcodeFragment fragment) {
        Log.d("backstage", "New image driver created");
        this.fragment = fragment;
    }

    @Override
    public void onResume() {
        if (!this.fragment.isBarcodeScanEnabled()) {
            return;
        }
        // The receiver is registered before the claim so that scans sent right after claiming are
        // received.
        this.fragment.getActivity().registerReceiver(barcodeDataReceiver, new IntentFilter(ACTION_BARCODE_DATA));
        claimScanner();
    }

    @Override
    public void onPause() {
        // Uses the same guard as onResume, so a pause only unregisters what a resume registered.
        // Unregistering a receiver that was never registered throws, so isBarcodeScanEnabled must
        // return the same value at both points.
        if (!this.fragment.isBarcodeScanEnabled()) {
            return;
        }
        releaseScanner();
    }

    @Override
    public void suspendScan() {
        running = false;
    }

    @Override
    public void continueScan() {
        running = true;
    }

    /**
     * The {@link BroadcastReceiver} for receiving the barcode data sent
     * from the DataCollection intent.
     */
    protected BroadcastReceiver barcodeDataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            //  use the scanned data
            onIntentReceived(intent);
        }
    };

    public void onIntentReceived(final Intent intent) {
        String action = intent.getAction();
        if (ACTION_BARCODE_DATA.equals(action)) {
            // A missing version extra reads as 0 and the intent is ignored; only version 1 or
            // higher is handled.
            int version = intent.getIntExtra("version", 0);
            if (version >= 1) {
                if (fragment != null && running) {

                    final String data = intent.getStringExtra("data");

                    Log.i("backstage", "Intent has been received, version: " + String.valueOf(version) + ", data: " + data);
                    // newBarcodeFound runs on the activity's UI thread. data is null if the intent
                    // has no data extra.
                    fragment.getActivity().runOnUiThread(() -> fragment.newBarcodeFound(data));
                }
            }
        }
    }


    private void claimScanner() {
        // Ask the data collection service to deliver scans as ACTION_BARCODE_DATA broadcasts.
        Log.d("backstage", "Setting up honeywell intent receiver");
        Bundle properties = new Bundle();
        properties.putBoolean("DPR_DATA_INTENT", true);
        // This action must match the IntentFilter registered in onResume, or scans are broadcast
        // but never received.
        properties.putString("DPR_DATA_INTENT_ACTION", ACTION_BARCODE_DATA);

        // setPackage limits the claim broadcast to the data collection service's package.
        this.fragment.getActivity().sendBroadcast(new Intent(ACTION_CLAIM_SCANNER)
                .setPackage("com.intermec.datacollectionservice")
                .putExtra(EXTRA_SCANNER, "dcs.scanner.imager")
                .putExtra(EXTRA_PROFILE, "MyProfile1")
                .putExtra(EXTRA_PROPERTIES, properties));
        // Every claim re-enables delivery and overrides any earlier suspendScan.
        running = true;
    }

    private void releaseScanner() {
        Log.d("backstage", "Removing honeywell intent receiver");
        this.fragment.getActivity().sendBroadcast(new Intent(ACTION_RELEASE_SCANNER)
                .setPackage("com.intermec.datacollectionservice"));
        this.fragment.getActivity().unregisterReceiver(barcodeDataReceiver);
        running = false;
    }
}
