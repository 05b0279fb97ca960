/*
 * Tests the wristband info screen and the boarding-pass screen with the server's records. Scanning
 * a serial on the info screen opens StockItemInfo, and awaitInfo waits for it. Scanning a pass
 * opens BoardingPassFragment, which holds one child fragment per product, tagged card_0, card_1
 * and so on. The tests check how cards are filled, how they are ordered and how redemption updates
 * them. They also check that recreating the activity or returning through the back stack neither
 * duplicates cards nor crashes.
 */
package hu.ixsazo.backstagemobile;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;

import hu.ixsazo.backstagemobile.fragment.BoardingPassFragment;
import hu.ixsazo.backstagemobile.fragment.StockItemInfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class InfoAndBoardingPassTest extends AppTestBase {

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * row and column are child indexes, so row 0 is the TableLayout's first child.
     */
    private String cell(int tableId, int row, int column) {
        TableRow tableRow = (TableRow) ((TableLayout) view(tableId)).getChildAt(row);
        return ((TextView) tableRow.getChildAt(column)).getText().toString();
    }

    private void awaitInfo() throws InterruptedException {
        // Scanning on the info screen replaces it with StockItemInfo, so the wait checks both the
        // type and that it has resumed.
        idleUntil(() -> activity.mActiveFragment instanceof StockItemInfo && activity.mActiveFragment.isResumed());
    }

    @Test
    public void wristbandInfoFillsTheCardsAndHidesEmptyOnes() throws Exception {
        start();
        open(R.id.nav_wristband_info);
        enter("100200300");
        awaitInfo();
        View page = activity.mActiveFragment.getView();
        assertEquals("100200300", text(page, R.id.plc_stock_item_serial_number));
        assertEquals("WB-0001", text(page, R.id.plc_stock_item_external_id));
        // Three rows for this wristband. Row 2, the third, holds the zone name, its start and end
        // times formatted like "Aug07. 08:00", and the status.
        assertEquals(3, ((TableLayout) view(R.id.table_access_rights)).getChildCount());
        assertEquals("VIP lounge", cell(R.id.table_access_rights, 2, 0));
        assertEquals("Aug07. 08:00", cell(R.id.table_access_rights, 2, 1));
        assertEquals("Aug08. 06:00", cell(R.id.table_access_rights, 2, 2));
        assertEquals("Revoked", cell(R.id.table_access_rights, 2, 3));
        // Ticket cells join two values with a newline: the type with the user, and the user with
        // the POS. A ticket without a redemption time shows "-".
        assertEquals("DAYPASS\ngate.staff", cell(R.id.table_tickets, 1, 0));
        assertEquals("Redeemed", cell(R.id.table_tickets, 1, 1));
        assertEquals("Aug07. 14:02", cell(R.id.table_tickets, 1, 2));
        assertEquals("gate.staff\nPOS1", cell(R.id.table_tickets, 1, 3));
        assertEquals("-", cell(R.id.table_tickets, 0, 2));
        assertEquals("Kovacs Anna", text(page, R.id.checkin_names));
        assertEquals(View.VISIBLE, page.findViewById(R.id.checkin_photo).getVisibility());
        assertEquals("ABC-123", text(page, R.id.plc_stock_item_vehicle_info_license));

        // The second serial's record has no access rights, tickets, check-in data or vehicle, so
        // each of those cards is GONE rather than left empty.
        open(R.id.nav_wristband_info);
        enter("100200302");
        awaitInfo();
        page = activity.mActiveFragment.getView();
        assertEquals("WB-0003", text(page, R.id.plc_stock_item_external_id));
        assertEquals(View.GONE, page.findViewById(R.id.card_access_rights).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.card_tickets).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.card_checkin_data).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.card_vehicle).getVisibility());
    }

    @Test
    public void theResultWindowsInfoButtonOpensTheWristbandsInfo() throws Exception {
        start();
        open(R.id.nav_wristband_control);
        enter("100200301");
        idleUntil(() -> view(R.id.barcode_result_window).getVisibility() == View.VISIBLE);
        // The result window's info button opens StockItemInfo for the serial just checked.
        view(R.id.btn_wristband_info).performClick();
        awaitInfo();
        assertEquals("John Smith", text(activity.mActiveFragment.getView(), R.id.checkin_names));
        // The trailing newline stays in the cell when the second part of the ticket cell is empty.
        assertEquals("WEEKPASS\n", cell(R.id.table_tickets, 0, 0));
        assertEquals("Valid", cell(R.id.table_tickets, 0, 1));
    }

    private View card(int index) {
        // Cards are looked up by tag in the container fragment's child manager. The index is the
        // position in which the card is shown.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getChildFragmentManager().findFragmentByTag("card_" + index).getView();
    }

    private void scanBoardingPass(String barcode) throws InterruptedException {
        open(R.id.nav_boarding_pass);
        enter(barcode);
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BoardingPassFragment);
        Fragment list = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Three is the number of products the server holds for BP7000001. The wait ends only when
        // every card has been added.
        idleUntil(() -> ((ViewGroup) list.getView().findViewById(R.id.boarding_pass_product_list)).getChildCount() == 3);
    }

    @Test
    public void boardingPassCardsPutRedeemableFirstAndRedeemingACardUpdatesIt() throws Exception {
        start();
        scanBoardingPass("BP7000001");
        assertEquals("Boat ticket Budapest - Island", text(card(0), R.id.product_marketing_title));
        // The product barcode is shown with all but its last characters masked.
        assertEquals("*******01-1", text(card(0), R.id.transaction_product_barcode));
        assertEquals("Valid", text(card(0), R.id.transaction_product_status));
        assertEquals("Partly redeemed", text(card(1), R.id.transaction_product_status));
        assertEquals("Redeemed", text(card(2), R.id.transaction_product_status));
        // A fully redeemed card hides its redeem button with INVISIBLE, so the card keeps its
        // layout.
        assertEquals(View.INVISIBLE, card(2).findViewById(R.id.transaction_product_redemption).getVisibility());

        View boat = card(0);
        // Redeeming updates the same card in place. The dialog names the product that was
        // redeemed.
        AlertDialog redeemed = dialogAfter(() -> boat.findViewById(R.id.transaction_product_redemption).performClick());
        assertEquals("The ticket has been redeemed", shadowOf(redeemed).getTitle().toString());
        assertEquals("Boat ticket Budapest - Island", shadowOf(redeemed).getMessage().toString());
        assertEquals("Redeemed", text(boat, R.id.transaction_product_status));
        assertEquals(View.INVISIBLE, boat.findViewById(R.id.transaction_product_redemption).getVisibility());
        redeemed.dismiss();

        // After a rescan, cards that can still be redeemed come first, so the boat ticket, now
        // redeemed, drops to second place.
        scanBoardingPass("BP7000001");
        assertEquals("Meal voucher x3", text(card(0), R.id.product_marketing_title));
        assertEquals("Boat ticket Budapest - Island", text(card(1), R.id.product_marketing_title));
        assertEquals("Festival towel", text(card(2), R.id.product_marketing_title));
    }

    @Test
    public void boardingPassCardsShowOnceAfterARotation() throws Exception {
        start();
        scanBoardingPass("BP7000001");
        // recreate acts like a rotation. Three children rather than six shows that the restored
        // fragment did not add its cards again.
        controller.recreate();
        activity = controller.get();
        ViewGroup list = activity.findViewById(R.id.boarding_pass_product_list);
        assertEquals(3, list.getChildCount());
        assertEquals("Boat ticket Budapest - Island", text(list.getChildAt(0), R.id.product_marketing_title));

        // So too on return from the back stack.
        open(R.id.nav_wristband_info);
        // Going back restores the boarding-pass screen, which must again show each card only once.
        activity.onBackPressed();
        idleUntil(() -> activity.findViewById(R.id.boarding_pass_product_list) != null);
        assertEquals(3, ((ViewGroup) activity.findViewById(R.id.boarding_pass_product_list)).getChildCount());
    }

    @Test
    public void aRotationWhileACardRedeemsIsNoCrash() throws Exception {
        start();
        scanBoardingPass("BP7000001");
        // The 3 s server delay keeps the redemption pending while the activity is recreated.
        // awaitAnswer then delivers the late answer to the new activity, and the test passes if no
        // exception is thrown.
        backend.setDelayMillis(3000);
        card(0).findViewById(R.id.transaction_product_redemption).performClick();
        controller.recreate();
        activity = controller.get();
        awaitAnswer();
    }
}
