/*
 * Tests the event selector in the drawer header. The first test picks an event and checks that it
 * appears in the header, is stored in preferences and is used by a wristband check. The second
 * test starts with no event and checks that the warning dialog opens the selector. It also checks
 * that handleNavigationClick accepts only the ids of the listed events.
 */
package hu.ixsazo.backstagemobile;

import android.app.AlertDialog;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import hu.ixsazo.backstagemobile.activity.main.EventSelector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EventSelectionTest extends AppTestBase {

    @Test
    public void pickingAnEventShowsItInTheHeaderAndTheCallsSendIt() throws Exception {
        start();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        View header = nav.getHeaderView(0);
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Clicking the header swaps the drawer menu for the event list, which is why the menu has
        // exactly the two events from the server.
        header.findViewById(R.id.eventSelector).performClick();
        Menu menu = nav.getMenu();
        assertEquals(2, menu.size());
        assertEquals("Summer Island Festival 2024", menu.getItem(0).getTitle().toString());

        // Picking the second item stores its code and shows its name in the header.
        activity.onNavigationItemSelected(menu.getItem(1));
        assertEquals("Lakeside Days 2024", ((TextView) header.findViewById(R.id.eventDisplayView)).getText().toString());
        assertEquals("LAKE24", prefs.getString(EventSelector.PREF_EVENT_CODE, null));

        open(R.id.nav_wristband_control);
        // The expected message is the server's answer for this serial under the newly chosen event
        // code.
        enter("100200302");
        idleUntil(() -> view(R.id.barcode_result_window).getVisibility() == View.VISIBLE);
        assertEquals("Access granted: Festival area", ((TextView) view(R.id.result_message)).getText().toString());
    }

    @Test
    public void withoutAnEventTheWarningOpensTheSelectorWhoseIdsCoverOnlyTheEvents() throws Exception {
        // With no stored event, startup finishes without one, so opening a check screen shows the
        // warning.
        prefs.edit().remove(EventSelector.PREF_EVENT_CODE).commit();
        start();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Before the event list has been shown, even the first event's id is not handled.
        assertFalse(activity.eventSelector.handleNavigationClick(42000));

        open(R.id.nav_wristband_control);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please select an event first", shadowOf(warning).getMessage().toString());
        warning.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Event item ids start at 42000 and count up in list order, so the second event is 42001.
        idleUntil(() -> nav.getMenu().findItem(42001) != null);
        assertEquals("Lakeside Days 2024", nav.getMenu().findItem(42001).getTitle().toString());

        // Ids just below and just above the range return false and store nothing. Only 42000, the
        // first event, returns true and stores its code.
        assertFalse(activity.eventSelector.handleNavigationClick(41999));
        assertFalse(activity.eventSelector.handleNavigationClick(42002));
        assertNull(prefs.getString(EventSelector.PREF_EVENT_CODE, null));
        assertTrue(activity.eventSelector.handleNavigationClick(42000));
        assertEquals("SUMMER24", prefs.getString(EventSelector.PREF_EVENT_CODE, null));
    }
}
