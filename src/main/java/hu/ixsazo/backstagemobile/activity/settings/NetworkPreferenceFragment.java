/*
 * Preference screen for network settings: it returns R.xml.pref_network as its preference XML.
 * After the base creation step it finds four preferences by their string-resource keys (POS,
 * backend URL, on-site backend URL, certificate path) and hands each to
 * SettingsActivity.bindPreferenceSummaryToValue.
 */
package hu.ixsazo.backstagemobile.activity.settings;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import hu.ixsazo.backstagemobile.R;
import hu.ixsazo.backstagemobile.SettingsActivity;

/**
 * This fragment shows network preferences only.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NetworkPreferenceFragment extends BasePreferenceFragment {
    @Override
    protected int getXMLResource() {
        return R.xml.pref_network;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first, so the lookups below happen only after the base class has
        // done its own creation work.
        super.onCreate(savedInstanceState);

        // Bind the summaries of the network preferences to their values.
        SettingsActivity.bindPreferenceSummaryToValue(findPreference(getString(R.string.network_pos)));
        // findPreference returns null for a key that is not in the screen, so each of these string
        // resources must match a key in R.xml.pref_network.
        SettingsActivity.bindPreferenceSummaryToValue(findPreference(getString(R.string.network_backend_url)));
        SettingsActivity.bindPreferenceSummaryToValue(findPreference(getString(R.string.network_backend_onsite_url)));
        SettingsActivity.bindPreferenceSummaryToValue(findPreference(getString(R.string.network_certificate_path)));
    }
}
