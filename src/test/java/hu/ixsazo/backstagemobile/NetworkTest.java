/*
 * Tests how the app reacts to network settings. A wrong certificate password, a truncated
 * certificate file or an invalid URL each produces an alert whose neutral button opens the network
 * settings. The test calls pause and resume to make the app run its settings check again after the
 * preferences change. It also covers certificate loading in ServiceGenerator directly, and the
 * switch to an onsite backend after a timeout, which the about dialog then reports.
 */
package hu.ixsazo.backstagemobile;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import hu.ixsazo.backstagemobile.activity.settings.NetworkPreferenceFragment;
import hu.ixsazo.backstagemobile.fragment.MainPage;
import hu.ixsazo.backstagemobile.retrofit.ServiceGenerator;
import stub.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NetworkTest extends AppTestBase {

    private void assertAlertOpensNetworkSettings(String title) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(alert).getTitle().toString());
        // Pressing the neutral button should start SettingsActivity. ":android:show_fragment" is
        // the PreferenceActivity extra that names the fragment to open, and it must name
        // NetworkPreferenceFragment.
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idling lets the click's work run, so the started activity is recorded before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(NetworkPreferenceFragment.class.getName(), settings.getStringExtra(":android:show_fragment"));
    }

    @Test
    public void aBadCertificateOrUrlOpensTheNetworkSettingsAndAGoodOneDownloadsTheEvents() throws Exception {
        prefs.edit().putString("network_certificate_password", "wrong").commit();
        start();
        assertAlertOpensNetworkSettings("Certificate error");
        // A failed certificate stops startup before the event list loads.
        assertFalse(activity.eventSelector.isInitialized());

        prefs.edit().putString("network_certificate_password", "backstage").putString("network_backend_url", "no url").commit();
        // Pausing and resuming makes the app check its settings again with the new values, so the
        // next alert reflects the invalid URL.
        controller.pause().resume();
        assertAlertOpensNetworkSettings("Invalid API URL");

        prefs.edit().putString("network_backend_url", backend.getBaseUrl()).commit();
        controller.pause().resume();
        idleUntil(() -> activity.eventSelector.isInitialized());
    }

    @Test
    public void aCutOffCertificateFileOpensTheNetworkSettingsToo() throws Exception {
        File cutOff = File.createTempFile("client", ".p12");
        cutOff.deleteOnExit();
        // Keeping only the first 100 bytes of the certificate gives a truncated file, which must
        // produce the same alert as a wrong password.
        Files.write(cutOff.toPath(), Arrays.copyOf(Files.readAllBytes(new File("stubs/sdcard/backstage/client.p12").toPath()), 100));
        prefs.edit().putString("network_certificate_path", cutOff.getAbsolutePath()).commit();
        start();
        assertAlertOpensNetworkSettings("Certificate error");
    }

    @Test
    public void aCertificateCheckLoadsTheCertificateItIsGiven() throws Exception {
        String cert = new File("stubs/sdcard/backstage/client.p12").getAbsolutePath();
        ServiceGenerator generator = ServiceGenerator.getInstance(backend.getBaseUrl(), cert, "backstage");
        assertTrue(generator.checkCertificate(cert, "backstage"));
        // A wrong password throws IOException rather than returning false. The check that follows
        // succeeds, so a failed attempt does not break later loads.
        assertThrows(IOException.class, () -> generator.checkCertificate(cert, "wrong"));
        assertTrue(generator.checkCertificate(cert, "backstage"));
    }

    @Test
    public void aTimeoutSwitchesToTheOnsiteBackendAndTheAboutDialogSaysBackup() throws Exception {
        BackendServer onsite = BackendServer.start(0, new File("stubs/backend-data.json"));
        try {
            prefs.edit().putString("network_backend_onsite_url", onsite.getBaseUrl()).commit();
            start();
            // An 11 s delay makes the wristband call time out against the main backend.
            backend.setDelayMillis(11000);
            open(R.id.nav_wristband_control);
            enter("100200300");
            idleUntil(() -> "Backend timed out, switching to the onsite server for 10 minutes".equals(ShadowToast.getTextOfLatestToast()));

            // The second scan goes to the onsite server, which has no delay, so it answers within
            // 5 s.
            enter("100200300");
            assertTrue(Device.idleUntil(() -> view(R.id.barcode_result_window).getVisibility() == View.VISIBLE, 5000));

            // Navigation id 0 opens the main page, so the cast to MainPage holds.
            MainPage main = open(0);
            AlertDialog about = dialogAfter(() -> main.getView().findViewById(R.id.btn_main_logo).performClick());
            String message = shadowOf(about).getMessage().toString();
            assertTrue(message, message.contains("API connection: backup\nUsing onsite until "));
        } finally {
            // The base class stops only backend, so this second server is stopped here, even if an
            // assertion fails.
            onsite.stop();
        }
    }
}
