/*
 * Tests MainActivity's start and navigation. The first test sets the hide flags before start() and
 * checks that the main page's buttons, dividers and boxes and the drawer items follow them. The
 * second test navigates through the drawer handler and checks that the title changes and that back
 * returns to MainPage.
 */
package hu.ixsazo.backstagemobile;

import android.support.design.widget.NavigationView;
import android.view.View;

import org.junit.Test;

import hu.ixsazo.backstagemobile.fragment.MainPage;
import hu.ixsazo.backstagemobile.fragment.WristbandControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startShowsTheMainPageWithButtonsHiddenPerSettings() throws Exception {
        // Zone exit, ticket check and redemption are hidden, while zone entry stays visible.
        prefs.edit().putBoolean("main_menu_hide_zone_exit", true)
                .putBoolean("main_menu_hide_ticket_check", true)
                .putBoolean("main_menu_hide_redemption", true).commit();
        start();

        assertTrue(activity.mActiveFragment instanceof MainPage);
        assertEquals("Backstage", activity.getTitle().toString());
        View page = activity.mActiveFragment.getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.btn_main_zone_entry).getVisibility());
        // With only one button of the entry/exit pair left, the divider between them is hidden,
        // but the box stays.
        assertEquals(View.GONE, page.findViewById(R.id.btn_main_zone_exit).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.vertical_divider_zone_entry_exit).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.main_fragment_zone_entry_exit_box).getVisibility());
        // With both ticket check and redemption hidden, their whole box and its divider are GONE.
        assertEquals(View.GONE, page.findViewById(R.id.main_fragment_ticket_check_redemption_box).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.divider_ticket_check_redemption).getVisibility());

        NavigationView nav = activity.findViewById(R.id.nav_view);
        // The drawer item for zone exit follows the same setting as the page button.
        assertFalse(nav.getMenu().findItem(R.id.nav_zone_exit).isVisible());
        assertTrue(nav.getMenu().findItem(R.id.nav_zone_entry).isVisible());
    }

    @Test
    public void drawerNavigatesToAScreenAndBackReturnsToTheMainPage() throws Exception {
        start();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Calling the listener directly has the same effect as tapping the drawer item.
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_wristband_control));
        idleUntil(() -> activity.mActiveFragment instanceof WristbandControl && activity.mActiveFragment.isResumed());
        assertEquals("Wristband control", activity.getTitle().toString());

        activity.onBackPressed();
        idleUntil(() -> activity.mActiveFragment instanceof MainPage && activity.mActiveFragment.isResumed());
        assertEquals("Backstage", activity.getTitle().toString());
    }
}
