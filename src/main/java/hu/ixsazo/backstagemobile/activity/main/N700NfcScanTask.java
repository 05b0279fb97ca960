/*
 * Reads the serial number of one contactless card on a background thread and passes it, as a hex
 * string, to a listener on the UI thread. doInBackground initialises the card module, powers the
 * reader on for the listed card types, converts the returned serial and powers the reader off.
 * onPostExecute then hands the result to the callback. Failures yield an empty string rather than
 * an exception, so the listener has to handle a result with no serial.
 */
package hu.ixsazo.backstagemobile.activity.main;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.newland.sdk.ModuleManage;
import com.newland.sdk.module.rfcard.RFCardModule;
import com.newland.sdk.module.rfcard.RFCardType;
import com.newland.sdk.module.rfcard.RFResult;
import com.newland.sdk.utils.ISOUtils;

import java.util.ArrayList;
import java.util.List;

public class N700NfcScanTask extends AsyncTask<Void, Void, String> {
    Context context;
    ModuleManage moduleManage;
    RFCardModule rfCardModule;
    private AsyncTaskCompleteListener<String> callback;

    public N700NfcScanTask(ModuleManage moduleManage, Context context, AsyncTaskCompleteListener<String> callback) {
        this.moduleManage = moduleManage;
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Starts empty and stays empty on every failure path, so the callback always receives a
        // non-null string.
        String snr = "";
        try {
            boolean connectStatus = moduleManage.init(this.context);
            if (!connectStatus) {
                // Toasts must be shown on the main thread, so this worker thread posts the message
                // to the main looper.
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "There is no connected N700 device", Toast.LENGTH_SHORT).show());
                return snr;
            }

            rfCardModule = moduleManage.getRFCardModule();

            List<RFCardType> cardTypeList = new ArrayList<>();
            // Wait limit handed to powerOn; its unit is defined by the card module.
            int timeout = 10;
            cardTypeList.add(RFCardType.ACARD);
            cardTypeList.add(RFCardType.BCARD);
            cardTypeList.add(RFCardType.M1CARD);
            cardTypeList.add(RFCardType.M0CARD);
            cardTypeList.add(RFCardType.FELICA_CARD);

            RFResult rfResult = rfCardModule.
                    powerOn(cardTypeList.toArray(new RFCardType[cardTypeList.size()]), timeout, null);

            if (rfResult.getSNR() == null) {
                Log.d("backstage", "There is no serial number for this wristband");
            }
            else {
                snr = ISOUtils.hexString(rfResult.getSNR());
            }

            // Reached only after a read completes; an exception from powerOn or the conversion
            // jumps straight to the catch.
            rfCardModule.powerOff();
        }
        catch (Exception e) {
            Log.d("backstage", "Error while scanning n700 nfc: "+e.getMessage());
            e.printStackTrace();
        }

        return snr;
    }

    @Override
    protected void onPostExecute(String result) {
        // onPostExecute runs on the UI thread, so the listener may touch views directly.
        callback.onTaskComplete(result);
    }
}
