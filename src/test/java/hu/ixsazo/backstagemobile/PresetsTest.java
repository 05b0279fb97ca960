/*
 * Tests that a properties file on external storage seeds empty settings when the app starts, and
 * that it is not applied again once settings exist. placeStorage has to run before start(),
 * because the app reads the file during startup.
 */
package hu.ixsazo.backstagemobile;

import android.os.Environment;

import org.junit.Test;

import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PresetsTest extends AppTestBase {

    @Test
    public void presetsOnStorageSeedTheSettingsOnce() throws Exception {
        // Clearing the preferences set by the base class leaves the presets as the only source of
        // values.
        prefs.edit().clear().commit();
        Device.placeStorage(new File("stubs/sdcard"));
        File presets = new File(Environment.getExternalStorageDirectory(), "backstage/backstage.properties");
        try (FileWriter out = new FileWriter(presets, true)) {
            // The file is opened for appending. The presets then point the app at the running
            // server, and "0" and "1" are read back as false and true.
            out.write("network_backend_url=" + backend.getBaseUrl() + "\nnfc_enable=0\nbarcode_enable=1\n");
        }
        start();
        assertEquals("POS1", prefs.getString("network_pos", null));
        assertEquals(backend.getBaseUrl(), prefs.getString("network_backend_url", null));
        assertFalse(prefs.getBoolean("nfc_enable", true));
        assertTrue(prefs.getBoolean("barcode_enable", false));
        assertTrue(activity.eventSelector.isInitialized());

        // A new preset for network_pos and a changed stored value are both in place before the
        // resume. POS3 surviving shows that presets do not overwrite existing settings.
        try (FileWriter out = new FileWriter(presets, true)) {
            out.write("network_pos=POS2\n");
        }
        prefs.edit().putString("network_pos", "POS3").commit();
        controller.pause().resume();
        assertEquals("POS3", prefs.getString("network_pos", null));
    }
}
