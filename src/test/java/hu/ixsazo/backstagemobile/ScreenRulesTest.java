/*
 * Checks screen rules that do not depend on the scanner. These are the product order and barcode
 * masking, which are private and reached by reflection, the layout of check-in data, and the NFC
 * chooser respecting hidden menu entries. The reflective calls look methods up by name, so
 * renaming them breaks this test only when it runs, not when it compiles.
 */
package hu.ixsazo.backstagemobile;

import android.app.AlertDialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import hu.ixsazo.backstagemobile.fragment.BoardingPassFragment;
import hu.ixsazo.backstagemobile.fragment.BoardingPassProduct;
import hu.ixsazo.backstagemobile.fragment.StockItemInfo;
import hu.ixsazo.backstagemobile.fragment.TicketCheck;
import hu.ixsazo.backstagemobile.retrofit.StockItemInfoResult;
import hu.ixsazo.backstagemobile.retrofit.TransactionProduct;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ScreenRulesTest extends AppTestBase {

    @Test
    public void productsSortRedeemableThenValidThenTheRestAndBarcodesAreMaskedButTheLastFour() throws Exception {
        List<TransactionProduct> products = new Gson().fromJson("["
                + "{'product_code':'A','transaction_product_status':40,'redeemable':false},"
                + "{'product_code':'B','transaction_product_status':10,'redeemable':false},"
                + "{'product_code':'C','transaction_product_status':30,'redeemable':true},"
                + "{'product_code':'D','transaction_product_status':10,'redeemable':false},"
                + "{'product_code':'E','transaction_product_status':10,'redeemable':true}]",
                new TypeToken<List<TransactionProduct>>() { }.getType());
        Method sort = BoardingPassFragment.class.getDeclaredMethod("sortProducts", List.class);
        sort.setAccessible(true);
        List<String> order = new ArrayList<>();
        // Sorting works on Gson-built products, so the JSON field names must match those
        // TransactionProduct maps.
        for (Object product : (List<?>) sort.invoke(new BoardingPassFragment(), products)) {
            order.add(((TransactionProduct) product).getProductCode());
        }
        // Redeemable products C and E come first, then the status 10 products B and D, then A with
        // status 40. Within each group the input order is kept, so C comes before E even though C
        // has status 30.
        assertEquals("[C, E, B, D, A]", order.toString());

        Method mask = BoardingPassProduct.class.getDeclaredMethod("getMasked", String.class);
        mask.setAccessible(true);
        // Every letter and digit except the last four becomes a star, and the dash is kept:
        // "AB12-XY9876" gives "****-**9876". A code of only four characters is left as it is.
        assertEquals("****-**9876", mask.invoke(new BoardingPassProduct(), "AB12-XY9876"));
        assertEquals("1234", mask.invoke(new BoardingPassProduct(), "1234"));
    }

    @Test
    public void checkinDataPutsTheLastNameFirstForAnyCaseOfHunAndABadPhotoIsHidden() throws Exception {
        start();
        StockItemInfoResult info = new Gson().fromJson("{'access_rights':[],'tickets':[],'checkin_data':"
                + "{'first_name':'Eva','last_name':'Toth','country':'hun','photo':'not a data uri'}}", StockItemInfoResult.class);
        activity.showFragment(StockItemInfo.newInstance(info));
        idleUntil(() -> activity.mActiveFragment.isResumed());
        View page = activity.mActiveFragment.getView();
        assertEquals("Toth Eva", ((TextView) page.findViewById(R.id.checkin_names)).getText().toString());
        // A photo that is not a data URI hides the photo view rather than failing. A missing sex
        // field hides its row, while a given country keeps its row shown.
        assertEquals(View.GONE, page.findViewById(R.id.checkin_photo).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.checkin_str_sex).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.checkin_str_country).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.card_stock_item).getVisibility());
    }

    @Test
    public void anNfcTagOffersOnlyTheShownScreensAndGoesToTheChosenOne() throws Exception {
        // Hides zone exit this time, unlike the scanning test, which hides zone entry. There are
        // still five items, with "Ticket check" at index 2 and "Boarding pass" at index 4.
        prefs.edit().putBoolean("main_menu_hide_zone_exit", true).putBoolean("main_menu_hide_redemption", true).commit();
        start();
        Tag tag = Tag.createMockTag(new byte[]{0x04, (byte) 0xA1}, new int[]{1}, new Bundle[]{new Bundle()}, 0);
        AlertDialog chooser = dialogAfter(() -> activity.onNewIntent(
                new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)));
        CharSequence[] items = shadowOf(chooser).getItems();
        assertEquals(5, items.length);
        assertEquals("Ticket check", items[2].toString());
        assertEquals("Boarding pass", items[4].toString());

        shadowOf(chooser).clickOnItem(2);
        idleUntil(() -> activity.mActiveFragment instanceof TicketCheck && activity.mActiveFragment.isResumed());
        // The tag id bytes 04 A1 reach the chosen screen as "04a1".
        assertEquals("04a1", ((EditText) view(R.id.barcodeText)).getText().toString());
    }
}
