package hu.ixsazo.backstagemobile.activity.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * Shows the preference screen that the subclass names.
 */
public abstract class BasePreferenceFragment extends PreferenceFragment {

    protected abstract int getXMLResource();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(getXMLResource());
    }
}
