/*
 * Tests the result window on the check screens: its message, colour, check-in fields, auto-close
 * countdown, freeze button and close button. showResult hides the window, scans a serial and waits
 * for the window to reappear. windowAfter moves the main looper's clock forward so delayed close
 * tasks run without real waiting. The last test leaves each screen before its delayed answer
 * arrives and checks that nothing crashes.
 */
package hu.ixsazo.backstagemobile;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ResultWindowJobsTest extends AppTestBase {

    private void showResult(String serial) throws InterruptedException {
        // The window is hidden first, so the wait cannot be satisfied by the previous result that
        // is still showing.
        view(R.id.barcode_result_window).setVisibility(View.INVISIBLE);
        enter(serial);
        idleUntil(() -> view(R.id.barcode_result_window).getVisibility() == View.VISIBLE);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int resultColor() {
        return ((ColorDrawable) view(R.id.result_message).getBackground()).getColor();
    }

    private int windowAfter(long ms) {
        // idleFor advances the looper's clock by ms and runs every delayed task that falls due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
        return view(R.id.barcode_result_window).getVisibility();
    }

    @Test
    public void wristbandControlGrantedIsGreenWithCheckinDataClosesAfterThreeSecondsUnlessFrozen() throws Exception {
        start();
        open(R.id.nav_wristband_control);
        showResult("100200300");
        assertEquals("Access granted: Festival area, Backstage", text(R.id.result_message));
        assertEquals(activity.getColor(R.color.dialogPassed), resultColor());
        assertEquals("Kovacs Anna", text(R.id.checkin_names));
        assertEquals("HUN", text(R.id.checkin_country));
        assertEquals("Female", text(R.id.checkin_sex));
        assertEquals(View.VISIBLE, view(R.id.checkin_photo).getVisibility());
        // The barcode field is cleared after a scan.
        assertEquals("", ((EditText) view(R.id.barcodeText)).getText().toString());
        // The progress bar holds the milliseconds left before auto-close. A value above 2500 means
        // the window has just opened from a 3000 ms countdown.
        int remaining = ((ProgressBar) view(R.id.results_close_progress)).getProgress();
        assertTrue(remaining > 2500);
        // The window is still visible 100 ms before the countdown ends and is hidden 100 ms after
        // it.
        assertEquals(View.VISIBLE, windowAfter(remaining - 100));
        assertEquals(View.INVISIBLE, windowAfter(200));

        showResult("100200300");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Freezing after 1 s puts the progress back to 3000 and stops the auto-close, so the
        // window is still open 5 s later until it is closed.
        view(R.id.btn_checkin_freeze).performClick();
        assertEquals(3000, ((ProgressBar) view(R.id.results_close_progress)).getProgress());
        assertEquals(View.VISIBLE, windowAfter(5000));
        view(R.id.btn_checkin_close).performClick();
        assertEquals(View.INVISIBLE, view(R.id.barcode_result_window).getVisibility());
    }

    @Test
    public void closingEarlyStopsTheCountdownSoTheNextResultGetsItsFullTime() throws Exception {
        start();
        open(R.id.nav_wristband_control);
        showResult("100200300");
        // If closing did not stop the old countdown, it would close the next result about 2 s
        // after it opened. The window is still visible at 2500 ms and gone by 3100 ms, which shows
        // the full 3 s.
        view(R.id.btn_checkin_close).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        showResult("100200300");
        assertEquals(View.VISIBLE, windowAfter(2500));
        assertEquals(View.INVISIBLE, windowAfter(600));
    }

    @Test
    public void checkinDataWithoutNameCountryOrSexHidesThemAndTheNextResultShowsThemAgain() throws Exception {
        start();
        open(R.id.nav_wristband_control);
        // This record has no name, country or sex but has a photo, so only those three fields are
        // hidden.
        showResult("100200303");
        assertEquals(View.GONE, view(R.id.checkin_names).getVisibility());
        assertEquals(View.GONE, view(R.id.checkin_str_country).getVisibility());
        assertEquals(View.GONE, view(R.id.checkin_str_sex).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.checkin_photo).getVisibility());

        // A full record shows the fields again, so the hiding applies to one result only.
        showResult("100200300");
        assertEquals(View.VISIBLE, view(R.id.checkin_names).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.checkin_str_country).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.checkin_str_sex).getVisibility());
    }

    @Test
    public void zoneEntryDeniedIsRedAndStaysUntilClosed() throws Exception {
        start();
        open(R.id.nav_zone_entry);
        showResult("100200301");
        // A denied zone entry is red, shows no photo and no freeze button, and stays open until it
        // is closed.
        assertEquals("No access right for zone Festival area", text(R.id.result_message));
        assertEquals(activity.getColor(R.color.dialogFailed), resultColor());
        assertEquals("John Smith", text(R.id.checkin_names));
        assertEquals(View.GONE, view(R.id.checkin_photo).getVisibility());
        assertEquals(View.GONE, view(R.id.btn_checkin_freeze).getVisibility());
        assertEquals(View.VISIBLE, windowAfter(5000));
        view(R.id.btn_checkin_close).performClick();
        assertEquals(View.INVISIBLE, view(R.id.barcode_result_window).getVisibility());

        showResult("100200300");
        assertEquals("Entered zone Festival area", text(R.id.result_message));
        assertEquals(View.VISIBLE, view(R.id.checkin_photo).getVisibility());
    }

    @Test
    public void zoneExitWithoutAutoContinueStays() throws Exception {
        // With auto-continue off, even a passed zone exit stays open past 5 s.
        prefs.edit().putBoolean("network_auto_continue", false).commit();
        start();
        open(R.id.nav_zone_entry);
        showResult("100200300");
        open(R.id.nav_zone_exit);
        showResult("100200300");
        assertEquals("Left zone Festival area", text(R.id.result_message));
        assertEquals(activity.getColor(R.color.dialogPassed), resultColor());
        assertEquals(View.VISIBLE, windowAfter(5000));

        // Leaving the zone a second time is refused, because the wristband is no longer inside.
        showResult("100200300");
        assertEquals("Not inside zone Festival area", text(R.id.result_message));
        assertEquals(activity.getColor(R.color.dialogFailed), resultColor());
    }

    @Test
    public void leavingAScreenBeforeItsAnswerComesIsNoCrash() throws Exception {
        start();
        backend.setDelayMillis(3000);
        // For each screen the test scans with a 3 s server delay, switches to ticket check, and
        // then lets the late answer run after its screen is gone.
        int[] screens = {R.id.nav_wristband_control, R.id.nav_zone_entry, R.id.nav_zone_exit,
                R.id.nav_wristband_info, R.id.nav_boarding_pass};
        for (int screen : screens) {
            open(screen);
            enter(screen == R.id.nav_boarding_pass ? "BP7000001" : "100200300");
            open(R.id.nav_ticket_check);
            awaitAnswer();
        }
    }
}
