package hu.ixsazo.backstagemobile.activity.settings;

import hu.ixsazo.backstagemobile.R;

/**
 * This fragment shows main menu preferences only.
 */
public class MainMenuPreferenceFragment extends BasePreferenceFragment {
    /**
     * Supplies the main menu preference screen to the base fragment.
     */
    @Override
    protected int getXMLResource() {
        return R.xml.pref_main_menu;
    }
}
