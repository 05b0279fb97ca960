/*
 * Checks the settings activity. It must build four headers, each header's fragment must open and
 * show preferences, a summary must follow its changed value, and the certificate error shown at
 * start must lead to the network screen. Screens are opened the way the platform does it, by
 * naming the fragment class in EXTRA_SHOW_FRAGMENT.
 */
package hu.ixsazo.backstagemobile;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import hu.ixsazo.backstagemobile.activity.settings.NetworkPreferenceFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    @Test
    public void settingsListTheFourScreensAndEachOpens() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        List<PreferenceActivity.Header> headers = new ArrayList<>();
        // onBuildHeaders adds to the list it is given, so a fresh empty list is passed in to count
        // exactly what it adds.
        settings.onBuildHeaders(headers);
        assertEquals(4, headers.size());
        for (PreferenceActivity.Header header : headers) {
            PreferenceFragment screen = openScreen(header.fragment);
            assertTrue(screen.getPreferenceScreen().getPreferenceCount() > 0);
        }
    }

    @Test
    public void networkScreenSummariesFollowTheirValues() {
        PreferenceFragment network = openScreen(NetworkPreferenceFragment.class.getName());
        Preference pos = network.findPreference("network_pos");
        assertEquals("POS1", pos.getSummary().toString());
        // Calls the change listener as the preference would on an edit. The summary has to follow
        // the new value.
        pos.getOnPreferenceChangeListener().onPreferenceChange(pos, "POS2");
        assertEquals("POS2", pos.getSummary().toString());
    }

    @Test
    public void certificateAlertOpensTheNetworkSettings() throws Exception {
        // A wrong certificate password makes the start show the certificate alert.
        prefs.edit().putString("network_certificate_password", "wrong").commit();
        start();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertEquals("Certificate error", shadowOf(alert).getTitle().toString());
        // While the certificate is bad, the event selector is never initialized.
        assertFalse(activity.eventSelector.isInitialized());

        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // The neutral button must open the settings activity straight at the network screen, which
        // is then shown to open.
        assertEquals(NetworkPreferenceFragment.class.getName(), next.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
        assertNotNull(openScreen(next.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT)));
    }

    private PreferenceFragment openScreen(String fragment) {
        Intent intent = new Intent().putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment);
        // Building the activity with the extra makes PreferenceActivity show that fragment
        // directly. Idling the looper runs the pending fragment transaction.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Uses the platform fragment manager, not the support one, because PreferenceFragment is a
        // platform fragment. The class check makes sure the requested screen was shown.
        PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        assertEquals(fragment, screen.getClass().getName());
        return screen;
    }
}
