package hu.ixsazo.backstagemobile;

import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import hu.ixsazo.backstagemobile.activity.settings.BarcodePreferenceFragment;
import hu.ixsazo.backstagemobile.activity.settings.MainMenuPreferenceFragment;
import hu.ixsazo.backstagemobile.activity.settings.NFCPreferenceFragment;
import hu.ixsazo.backstagemobile.activity.settings.NetworkPreferenceFragment;

import java.util.List;

/**
 * Settings split into the Main menu, Barcode, NFC and Network screens. MainActivity opens one of
 * them directly through the ":android:show_fragment" extra.
 */
public class SettingsActivity extends PreferenceActivity {

    /**
     * Shows a preference's current value as its summary, and keeps it updated.
     */
    private static final Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            preference.setSummary(value == null ? "" : value.toString());
            return true;
        }
    };

    public static void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return MainMenuPreferenceFragment.class.getName().equals(fragmentName)
                || BarcodePreferenceFragment.class.getName().equals(fragmentName)
                || NFCPreferenceFragment.class.getName().equals(fragmentName)
                || NetworkPreferenceFragment.class.getName().equals(fragmentName);
    }
}
