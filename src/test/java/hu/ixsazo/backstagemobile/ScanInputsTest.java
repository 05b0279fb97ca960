/*
 * Checks that every way a code can reach a scanning screen puts it into the screen's barcode
 * field, and that the screen then sends it or waits for the user. The inputs are an NFC tag in
 * reader mode or in an intent, the reader button driven by the n700 system properties, barcode
 * broadcasts, and a camera result fed in directly. Each test sets preferences first, then starts
 * the activity and opens a screen through the base class. It then reads the outcome from the
 * field, the latest dialog, toasts or sent broadcasts. The before and after methods set up NFC
 * hardware and clear the JVM-wide properties so that no test leaks into the next.
 */
package hu.ixsazo.backstagemobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import hu.ixsazo.backstagemobile.fragment.BaseBarcodeFragment;
import hu.ixsazo.backstagemobile.fragment.TicketCheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

public class ScanInputsTest extends AppTestBase {

    /**
     * Runs before each test so that code asking for the default NFC adapter gets one. The first
     * test needs this for reader mode.
     */
    @Before
    public void nfcHardware() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    @After
    public void clearN700() {
        // System properties belong to the JVM and outlive a test, so a connected reader or a card
        // set in one test would otherwise reach the next one.
        System.clearProperty("n700.connected");
        System.clearProperty("n700.card");
    }

    /**
     * Builds a tag with no technologies that carries only the given id bytes, which is all the
     * scanning screens read from it.
     */
    private static Tag tag(byte... id) {
        return Tag.createMockTag(id, new int[0], new Bundle[0], 0L);
    }

    /**
     * Wraps the tag the way the system delivers it, both as a launch intent and through
     * onNewIntent.
     */
    private static Intent nfcIntent(byte... id) {
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag(id));
    }

    /**
     * Reads whatever activity is current, so after a recreate the activity field must be
     * reassigned before this is called.
     */
    private String field() {
        return ((EditText) activity.findViewById(R.id.barcodeText)).getText().toString();
    }

    /**
     * The latest dialog is still returned after it has been dismissed. Dismissing the previous
     * dialog, as the reader-button test does, is what makes the next call wait for a new one
     * instead of returning the old one at once.
     */
    private AlertDialog shownDialog() throws InterruptedException {
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String resultMessage() {
        View window = activity.findViewById(R.id.barcode_result_window);
        // Returns null while the result window is hidden, so callers can wait for a non-null value
        // as the sign that the backend's answer has arrived.
        return window.getVisibility() == View.VISIBLE ? ((TextView) window.findViewById(R.id.result_message)).getText().toString() : null;
    }

    @Test
    public void nfcReaderModeTagFillsTheFieldInLowercaseHexAndSends() throws Exception {
        start();
        open(R.id.nav_wristband_control);
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        // Merely opening the screen must switch the adapter into reader mode; no tag or intent is
        // needed for that.
        assertTrue(nfc.isInReaderMode());

        // Traces the id format: each byte becomes two lowercase hex digits. 0x04 keeps its leading
        // zero, and 0x80, which is negative as a Java byte, gives "80" rather than a sign or
        // "ffffff80". The result is "04a17f80".
        nfc.dispatchTagDiscovered(tag((byte) 0x04, (byte) 0xA1, (byte) 0x7F, (byte) 0x80));
        AlertDialog error = shownDialog();
        assertEquals("04a17f80", field());
        // The backend's error shows the id, which proves that the value was sent without a button
        // press.
        assertEquals("Unknown wristband: 04a17f80", shadowOf(error).getMessage().toString());
    }

    @Test
    public void tagWithNoScreenOpenOffersTheShownActionsAndIsReplayedIntoThePickedOne() throws Exception {
        // Hides two menu entries and turns off automatic sending. The chooser then has to leave
        // out the hidden entries.
        prefs.edit().putBoolean("main_menu_hide_zone_entry", true)
                .putBoolean("main_menu_hide_redemption", true)
                .putBoolean("nfc_post_automatically", false).commit();
        // The tag is the launch intent, so it arrives before any screen is open and has nowhere to
        // go but the chooser.
        controller = Robolectric.buildActivity(MainActivity.class, nfcIntent((byte) 0xDE, (byte) 0x01)).setup();
        activity = controller.get();

        AlertDialog chooser = shownDialog();
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(chooser).getItems()) {
            items.add(item.toString());
        }
        // Zone entry and redemption are missing because they were hidden above; the rest keep
        // their menu order.
        assertEquals(Arrays.asList("Wristband control", "Zone exit", "Ticket check", "Wristband info", "Boarding pass"), items);

        // Item 2 is "Ticket check". After the screen has resumed, the stored tag is replayed into
        // it.
        shadowOf(chooser).clickOnItem(2);
        idleUntil(() -> activity.mActiveFragment instanceof TicketCheck && activity.mActiveFragment.isResumed());
        assertEquals("de01", field());

        // A tag while the screen is active goes straight into its field, without the chooser.
        activity.onNewIntent(nfcIntent((byte) 0xBE, (byte) 0xEF));
        shadowOf(getMainLooper()).idle();
        assertEquals("beef", field());
        // The same instance proves that no new dialog was built for the second tag.
        assertSame(chooser, ShadowAlertDialog.getLatestAlertDialog());

        // So too once the activity is recreated (a rotation) with the screen restored.
        controller.recreate();
        activity = controller.get();
        activity.onNewIntent(nfcIntent((byte) 0x0A));
        assertEquals("0a", field());
    }

    /**
     * Needs the reader preference turned on, since the button must be visible. Toasts are reset so
     * that the caller's toast checks see only this press, and the wait ends once the button is
     * enabled again.
     */
    private void pressN700() throws InterruptedException {
        View button = activity.findViewById(R.id.n700_nfc_scanning_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        ShadowToast.reset();
        button.performClick();
        idleUntil(() -> button.isEnabled());
    }

    @Test
    public void n700ButtonReadsTheCardSerialAndSendsIt() throws Exception {
        prefs.edit().putBoolean("nfc_n700_enabled", true).commit();
        start();
        open(R.id.nav_wristband_control);

        System.setProperty("n700.connected", "true");
        // The card serial is sent exactly as the property gives it. Unlike the NFC path it stays
        // in uppercase, as the message shows.
        System.setProperty("n700.card", "04A1B2C3");
        pressN700();
        assertEquals("Unknown wristband: 04A1B2C3", shadowOf(shownDialog()).getMessage().toString());
        shownDialog().dismiss();

        // A connected reader with no card gives a retry toast and no request.
        System.clearProperty("n700.card");
        pressN700();
        assertEquals("TRY AGAIN", ShadowToast.getTextOfLatestToast());

        System.setProperty("n700.connected", "false");
        pressN700();
        assertTrue(ShadowToast.showedToast("There is no connected N700 device"));

        // Ticket check shows the button too; the card there goes to the ticket check.
        System.setProperty("n700.connected", "true");
        System.setProperty("n700.card", "04A1B2C3");
        // Leaves the wristband screen first, so that the next card goes to the ticket check
        // screen.
        activity.onBackPressed();
        open(R.id.nav_ticket_check);
        pressN700();
        assertEquals("Unknown barcode: 04A1B2C3", shadowOf(shownDialog()).getMessage().toString());
    }

    @Test
    public void leavingTheScreenWhileTheN700ReadsIsNoCrash() throws Exception {
        prefs.edit().putBoolean("nfc_n700_enabled", true).commit();
        start();
        open(R.id.nav_wristband_control);
        System.setProperty("n700.connected", "true");
        System.setProperty("n700.card", "04A1B2C3");
        activity.findViewById(R.id.n700_nfc_scanning_button).performClick();
        // Switches screens while the read is still pending. Executing the pending transactions
        // makes the old screen gone before the read's answer arrives.
        activity.initFragment(R.id.nav_ticket_check);
        activity.getSupportFragmentManager().executePendingTransactions();
        // The read runs on AsyncTask's serial executor; once it is done, its answer waits on the main looper.
        CountDownLatch read = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order. This task therefore counts down
        // only after the earlier read has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(read::countDown);
        assertTrue(read.await(5, TimeUnit.SECONDS));
        // Delivers the read's answer after its screen is gone. The test passes if this throws
        // nothing and the new screen's field stays empty.
        shadowOf(getMainLooper()).idle();
        assertEquals("", field());
    }

    private void imagerBarcode(int version, String data) {
        // Sends the broadcast action the app listens for, with the same version and data extras
        // that the imager would send.
        activity.sendBroadcast(new Intent("hu.ixsazo.backstagemobile.action.BARCODE_DATA").putExtra("version", version).putExtra("data", data));
    }

    private String lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Takes the action of the most recent broadcast the application sent. With no broadcast at
        // all, get(-1) throws.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void honeywellBarcodeFillsTheFieldAndSendsWhileTheScannerIsClaimed() throws Exception {
        start();
        open(R.id.nav_wristband_control);
        // Opening the screen alone must claim the scanner.
        assertEquals("com.honeywell.aidc.action.ACTION_CLAIM_SCANNER", lastBroadcast());

        // Delays the answer by 500 ms, so the field can be seen holding the code while the request
        // is in flight and then cleared when the answer shows.
        backend.setDelayMillis(500);
        imagerBarcode(0, "X1");
        imagerBarcode(1, "100200300");
        imagerBarcode(1, "X2"); // the reader is suspended after a hit
        shadowOf(getMainLooper()).idle();
        assertEquals("100200300", field());
        idleUntil(() -> resultMessage() != null);
        assertEquals("", field());

        controller.pause();
        // Pausing must release the scanner that opening claimed.
        assertEquals("com.honeywell.aidc.action.ACTION_RELEASE_SCANNER", lastBroadcast());
    }

    @Test
    public void honeywellBarcodeWaitsForTheButtonWhenAutoSendIsOff() throws Exception {
        prefs.edit().putBoolean("barcode_post_automatically", false).commit();
        start();
        open(R.id.nav_wristband_control);
        // With the internal camera not enabled the preview stays hidden, and the text field gets
        // the focus instead.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.barcode_scanner).getVisibility());
        assertTrue(activity.findViewById(R.id.barcodeText).isFocused());
        imagerBarcode(1, "100200300");
        // Gives a send the time to start if one were going to. The missing result and the hidden
        // progress bar then show that nothing was sent.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertEquals("100200300", field());
        assertEquals(null, resultMessage());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_loading).getVisibility());
    }

    @Test
    public void cameraResultFillsTheFieldOnceAndVolumeKeysSwitchTheTorch() throws Exception {
        prefs.edit().putBoolean("barcode_use_internal_camera", true).putBoolean("barcode_post_automatically", false).commit();
        start();
        BaseBarcodeFragment screen = open(R.id.nav_wristband_control);
        DecoratedBarcodeView preview = activity.findViewById(R.id.barcode_scanner);
        assertEquals(View.VISIBLE, preview.getVisibility());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

        // Calls the decoder callback directly, as the camera would on a successful decode.
        screen.barcodeResult(new BarcodeResult(new Result("100200300", null, null, BarcodeFormat.QR_CODE), null));
        assertEquals("100200300", field());
        assertTrue(shadowOf(vibrator).isVibrating());
        vibrator.cancel();
        // The same code a second time does not vibrate again after the cancel, so a repeated code
        // is taken only once.
        screen.barcodeResult(new BarcodeResult(new Result("100200300", null, null, BarcodeFormat.QR_CODE), null));
        assertFalse(shadowOf(vibrator).isVibrating());

        List<String> torch = new ArrayList<>();
        preview.setTorchListener(new DecoratedBarcodeView.TorchListener() {
            public void onTorchOn() { torch.add("on"); }
            public void onTorchOff() { torch.add("off"); }
        });
        // Both volume keys are consumed (onKeyDown returns true). Up switches the torch on and
        // down switches it off, in that order.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(Arrays.asList("on", "off"), torch);
        controller.pause();
    }
}
