/*
 * Gives each Robolectric test its own BackendServer and preset app settings, plus helpers that
 * drive MainActivity's screens. The @Before methods run before the test body, so the preferences
 * are written before start() builds the activity that reads them. stopBackend releases the server
 * after every test. start(), open() and the wait helpers keep turning the main looper until a
 * condition holds, because answers from other threads reach the UI only when that looper runs.
 * view() and enter() act on activity.mActiveFragment, so start() must come first, and usually
 * open() too.
 */
package hu.ixsazo.backstagemobile;

import android.Manifest;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.function.BooleanSupplier;

import hu.ixsazo.backstagemobile.activity.main.EventSelector;
import stub.backend.BackendServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app on the Robolectric host against the backend stand-in, started for each test on a
 * free loopback port. Settings point the app at it, with the client certificate from stubs/, POS1
 * and event SUMMER24 chosen, and the camera (a device) off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class AppTestBase {
    protected BackendServer backend;
    protected SharedPreferences prefs;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startBackend() throws Exception {
        // Port 0 lets the system pick a free port, and getBaseUrl reports the port actually bound,
        // so the URL is read here rather than fixed.
        backend = BackendServer.start(0, new File("stubs/backend-data.json"));
        // Granting storage and camera in advance keeps the app from stopping at a runtime
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so every value is stored before any test builds the
        // activity.
        prefs.edit()
                .putString("network_backend_url", backend.getBaseUrl())
                .putString("network_certificate_path", new File("stubs/sdcard/backstage/client.p12").getAbsolutePath())
                .putString("network_certificate_password", "backstage")
                .putString("network_pos", "POS1")
                .putString(EventSelector.PREF_EVENT_CODE, "SUMMER24")
                .putBoolean("barcode_use_internal_camera", false)
                .commit();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected MainActivity start() throws InterruptedException {
        // setup takes the activity through create, start and resume in one call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Startup counts as done when the event list has loaded or when the activity has put up a
        // dialog. Tests with broken settings depend on the second case, so they can inspect the
        // dialog instead of timing out.
        idleUntil(() -> activity.eventSelector.isInitialized() || activity.dialog != null);
        return activity;
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T open(int navId) throws InterruptedException {
        activity.initFragment(navId);
        // The fragment is captured before the wait, so the lambda checks the screen just opened
        // even if mActiveFragment changes meanwhile.
        Fragment fragment = activity.mActiveFragment;
        idleUntil(() -> fragment.isResumed());
        return (T) fragment;
    }

    protected void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The 15 s limit leaves room for the server delays the tests set, such as 3000 ms.
        assertTrue("timed out", Device.idleUntil(condition, 15000));
    }

    protected <V extends View> V view(int id) {
        return activity.mActiveFragment.getView().findViewById(id);
    }

    /** Waits until an answer from another thread (the network, a card reader) reaches the main looper, and runs it. */
    protected void awaitAnswer() throws InterruptedException {
        // The first idle drains work that is already queued. The loop then waits while the looper
        // stays empty, which means until another thread posts something. The last idle runs what
        // was posted. If nothing is posted within 15 s, the assertion fails.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        long end = System.currentTimeMillis() + 15000;
        while (shadowOf(android.os.Looper.getMainLooper()).isIdle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Types into the active screen's barcode field and presses its button. */
    protected void enter(String text) {
        ((EditText) view(R.id.barcodeText)).setText(text);
        view(R.id.barcode_check_button).performClick();
    }

    /** The beep (zxing's raw sound) plays as on a device. */
    @Before
    public void knowTheBeepSound() {
        // This runs before every test, so each test's beep finds media info for its source.
        Device.speaker();
    }

    /** Runs the action and waits for the alert dialog it leads to. */
    protected android.app.AlertDialog dialogAfter(Runnable action) throws InterruptedException {
        // The latest dialog is recorded before the action runs, so the wait ends only on a new
        // dialog and not on one left from earlier.
        android.app.AlertDialog before = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        idleUntil(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != before);
        return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }
}
