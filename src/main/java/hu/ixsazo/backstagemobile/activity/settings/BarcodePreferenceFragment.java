/*
 * Preference screen for barcode settings: it returns R.xml.pref_barcode from the getXMLResource
 * hook of BasePreferenceFragment, and is marked for Honeycomb and later.
 */
package hu.ixsazo.backstagemobile.activity.settings;

import android.annotation.TargetApi;
import android.os.Build;

import hu.ixsazo.backstagemobile.R;

/**
 * This fragment shows barcode preferences only.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BarcodePreferenceFragment extends BasePreferenceFragment {
    @Override
    protected int getXMLResource() {
        return R.xml.pref_barcode;
    }
}
