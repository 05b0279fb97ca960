/*
 * Checks ticket checking and redemption against the test backend's fixed answers: TK1000001 is
 * valid, TK999 gives 404, and a repeated redemption gives 409. In redemption the product window, a
 * dialog fragment tagged "productInfo", comes before the redeem step. Its Ok redeems and its
 * Cancel drops the code, and both must clear the field. The tests also cover a rotation while the
 * window is open, leaving a screen before the answer comes, check-only mode and a preference that
 * skips the window.
 */
package hu.ixsazo.backstagemobile;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import hu.ixsazo.backstagemobile.fragment.TicketCheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TicketJobsTest extends AppTestBase {

    private String field() {
        return ((EditText) view(R.id.barcodeText)).getText().toString();
    }

    private View productWindow() throws InterruptedException {
        // Waits for both the fragment and its dialog, because the fragment can be found before its
        // dialog exists. After a recreate, this finds the restored fragment in the new manager.
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("productInfo") != null
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("productInfo")).getDialog() != null);
        // Returns the dialog's root view, so callers can reach the buttons as well as the product
        // text.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("productInfo")).getDialog().findViewById(R.id.product_name).getRootView();
    }

    @Test
    public void ticketCheckShowsTheValidTicketOrTheErrorThatClearsTheField() throws Exception {
        start();
        open(R.id.nav_ticket_check);
        AlertDialog valid = dialogAfter(() -> enter("TK1000001"));
        assertEquals("The ticket is valid", shadowOf(valid).getTitle().toString());
        assertEquals("Day pass - Anna Kovacs", shadowOf(valid).getMessage().toString());
        valid.dismiss();

        AlertDialog error = dialogAfter(() -> enter("TK999"));
        assertEquals("Error (404)", shadowOf(error).getTitle().toString());
        assertEquals("Unknown barcode: TK999", shadowOf(error).getMessage().toString());
        // The code stays in the field while the error is shown, and only the neutral button clears
        // it.
        assertEquals("TK999", field());
        error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idleUntil(() -> field().isEmpty());
    }

    @Test
    public void redemptionShowsTheProductFirstAndOkRedeemsSoASecondCheckIsRefused() throws Exception {
        start();
        open(R.id.nav_redemption);
        enter("TK1000001");
        View window = productWindow();
        assertEquals("Day pass - Anna Kovacs", ((TextView) window.findViewById(R.id.product_name)).getText().toString());
        assertEquals("DAYPASS", ((TextView) window.findViewById(R.id.product_barcode)).getText().toString());
        // The code is kept while the product window is open; only Ok or Cancel clears it.
        assertEquals("TK1000001", field());
        window.findViewById(R.id.product_redemption_ok).performClick();
        idleUntil(() -> field().isEmpty());

        AlertDialog refused = dialogAfter(() -> enter("TK1000001"));
        assertEquals("Error (409)", shadowOf(refused).getTitle().toString());
        // Only the start of the message is checked, since the text after it is not fixed.
        assertTrue(shadowOf(refused).getMessage().toString().startsWith("Already redeemed at "));
    }

    @Test
    public void theProductWindowOutlivesARotationAndItsOkAndCancelStillReachTheScreen() throws Exception {
        start();
        open(R.id.nav_redemption);
        enter("TK1000001");
        productWindow();
        // The window is restored by the fragment manager after the recreate. Its Ok must then act
        // on the new screen instance, which the cleared field proves.
        controller.recreate();
        activity = controller.get();
        View window = productWindow();
        assertEquals("Day pass - Anna Kovacs", ((TextView) window.findViewById(R.id.product_name)).getText().toString());
        window.findViewById(R.id.product_redemption_ok).performClick();
        idleUntil(() -> field().isEmpty());

        enter("TK1000004");
        productWindow();
        controller.recreate();
        activity = controller.get();
        productWindow().findViewById(R.id.product_redemption_cancel).performClick();
        idleUntil(() -> field().isEmpty());
    }

    @Test
    public void leavingRedemptionOrTicketCheckBeforeTheAnswerComesIsNoCrash() throws Exception {
        start();
        open(R.id.nav_redemption);
        // The 3000 ms delay makes the answer come after the screen has been left.
        backend.setDelayMillis(3000);
        enter("TK1000001");
        open(R.id.nav_ticket_check);
        awaitAnswer();
        // An answer for the redemption screen that was left must not open the product window over
        // the ticket check.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("productInfo"));

        enter("TK1000001");
        open(R.id.nav_redemption);
        awaitAnswer();
        // Back on the ticket check, the next check runs.
        activity.onBackPressed();
        idleUntil(() -> activity.mActiveFragment instanceof TicketCheck && activity.mActiveFragment.isResumed());
        backend.setDelayMillis(0);
        AlertDialog valid = dialogAfter(() -> enter("TK1000001"));
        assertEquals("The ticket is valid", shadowOf(valid).getTitle().toString());
    }

    @Test
    public void checkOnlyShowsTheProductWithoutOkAndCancelClearsTheField() throws Exception {
        start();
        open(R.id.nav_redemption);
        ((CheckBox) view(R.id.chk_check_only)).setChecked(true);
        enter("TK1000004");
        View window = productWindow();
        assertEquals("Parking permit - Anna Kovacs", ((TextView) window.findViewById(R.id.product_name)).getText().toString());
        // In check-only mode Ok is hidden, so the product can be viewed but not redeemed; Cancel
        // still clears the field.
        assertEquals(View.INVISIBLE, window.findViewById(R.id.product_redemption_ok).getVisibility());
        window.findViewById(R.id.product_redemption_cancel).performClick();
        idleUntil(() -> field().isEmpty());
    }

    @Test
    public void withoutTheProductBeforeRedemptionItRedeemsAtOnceAndTheSecondIsRefused() throws Exception {
        // With this preference off, the code is redeemed at once: the field clears and no product
        // window is ever added.
        prefs.edit().putBoolean("network_show_info_before_redemption", false).commit();
        start();
        open(R.id.nav_redemption);
        enter("TK1000001");
        idleUntil(() -> field().isEmpty());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("productInfo"));

        AlertDialog refused = dialogAfter(() -> enter("TK1000001"));
        assertEquals("Error (409)", shadowOf(refused).getTitle().toString());
    }
}
