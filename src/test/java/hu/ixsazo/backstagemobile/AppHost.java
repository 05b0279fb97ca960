/*
 * Hosts the app on Robolectric as a JUnit test, so the runner builds the Android environment, and
 * main runs that test through JUnitCore as a program. start() relies on a fixed order. Permission
 * and storage come first, before the activity exists. Next comes a wait for the event selector or
 * a startup dialog, then the drawer steps and the optional event pick. The optional screen job
 * runs last. printScreen and printMenu print only what is visible at each stage.
 */
package hu.ixsazo.backstagemobile;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.newland.sdk.utils.ISOUtils;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import hu.ixsazo.backstagemobile.fragment.BaseBarcodeFragment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not a test): launches MainActivity on the Robolectric host the way a device would,
 * with storage permission granted and the folder given as -Dstorage on its external storage; lets
 * it run its first network calls, saves target/start-screen.png and target/start-drawer.png and
 * prints what the screen shows. -Devent picks an event; with -Dscreen and -Dinput it then runs
 * that screen's job (target/start-job.png), the input coming as -Dsource says: keyboard (typed,
 * then the button), nfc (a tag with that hex UID), honeywell (the imager's broadcast), camera (a
 * decoded barcode) or n700 (a card with that serial on the reader, then its button).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppHost {

    /**
     * Failure traces go to stderr, and the exit status is 0 only when the run succeeded.
     */
    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // This is granted before the activity is built, so its startup already has storage
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Without -Dstorage, the stubs/sdcard folder is used.
        Device.placeStorage(new File(System.getProperty("storage", "stubs/sdcard")));
        Device.speaker();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to 15000 for either a ready event selector or a startup dialog, so a failed
        // start still reaches the screenshot.
        Device.idleUntil(() -> activity.eventSelector.isInitialized() || activity.dialog != null, 15000);

        printScreen(activity, "target/start-screen.png");

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer opens without animation, so the short wait after it only has to see the open
        // state.
        drawer.openDrawer(GravityCompat.START, false);
        Device.idleUntil(() -> drawer.isDrawerOpen(GravityCompat.START), 1000);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        System.out.println("== Drawer: " + ((TextView) nav.getHeaderView(0).findViewById(R.id.eventDisplayView)).getText());
        printMenu(nav);
        Device.screenshot(activity.getWindow().getDecorView(), new File("target/start-drawer.png"));
        // After openMenu, the second printMenu lists what the drawer now shows under the event
        // selector.
        activity.eventSelector.openMenu();
        System.out.println("== Event selector:");
        printMenu(nav);
        // -Devent=name: picks that event, as a tap on it would.
        for (int i = 0; i < nav.getMenu().size(); i++) {
            // If -Devent is unset, getProperty returns null and no title matches, so nothing is
            // picked. Duplicate titles would each be picked in turn.
            if (nav.getMenu().getItem(i).getTitle().toString().equals(System.getProperty("event"))) {
                activity.onNavigationItemSelected(nav.getMenu().getItem(i));
                System.out.println("== Picked event: " + activity.getEventId());
            }
        }
        drawer.closeDrawer(GravityCompat.START, false);
        System.out.println("Screenshots: target/start-screen.png, target/start-drawer.png");

        // -Dscreen=nav_... -Dinput=...: opens that screen and gives it the input from -Dsource.
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            String input = System.getProperty("input", "");
            String source = System.getProperty("source", "keyboard");
            if (source.equals("n700")) {
                // The preference is committed synchronously, and n700.card is set to the input,
                // all before the screen is created.
                activity.getSharedPreferences().edit().putBoolean("nfc_n700_enabled", true).commit();
                System.setProperty("n700.connected", "true");
                System.setProperty("n700.card", input);
            }
            // The -Dscreen name is looked up as an id resource, and an unknown name yields 0.
            activity.initFragment(activity.getResources().getIdentifier(screen, "id", activity.getPackageName()));
            // Input is given only once the new fragment is resumed, waiting at most 5000.
            Device.idleUntil(() -> activity.mActiveFragment.isResumed(), 5000);
            switch (source) {
                case "nfc":
                    // The mock tag carries the hex UID and no technologies, and it is delivered as
                    // a tech-discovered intent.
                    Tag tag = Tag.createMockTag(ISOUtils.hex2byte(input), new int[0], new Bundle[0], 0L);
                    activity.onNewIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
                    break;
                case "honeywell":
                    // The broadcast carries version 1 and the input as data.
                    activity.sendBroadcast(new Intent("hu.ixsazo.backstagemobile.action.BARCODE_DATA").putExtra("version", 1).putExtra("data", input));
                    break;
                case "camera":
                    ((BaseBarcodeFragment) activity.mActiveFragment).barcodeResult(new BarcodeResult(new Result(input, null, null, BarcodeFormat.QR_CODE), null));
                    break;
                case "n700":
                    activity.findViewById(R.id.n700_nfc_scanning_button).performClick();
                    break;
                // Any unknown -Dsource also lands here: the input is typed in and the check button
                // is pressed.
                default:
                    ((EditText) activity.findViewById(R.id.barcodeText)).setText(input);
                    activity.findViewById(R.id.barcode_check_button).performClick();
            }
            // The condition is never true, so this always idles the full 3000 and lets the job's
            // pending work run.
            Device.idleUntil(() -> false, 3000);
            printScreen(activity, "target/start-job.png");
        }
    }

    private static void printScreen(MainActivity activity, String png) throws Exception {
        System.out.println("== Screen: " + activity.getTitle());
        Device.screenshot(activity.getWindow().getDecorView(), new File(png));
        // Only texts inside the fragment container are printed, even though the screenshot covers
        // the whole window.
        for (String text : Device.shownTexts(activity.findViewById(R.id.fragment_container))) {
            System.out.println("  " + text);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is reported, and only while it is still showing;
        // AlertDialogs also print their title.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== Dialog:");
            if (dialog instanceof AlertDialog) {
                System.out.println("  " + shadowOf((AlertDialog) dialog).getTitle());
            }
            for (String text : Device.shownTexts(dialog.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
        }
    }

    private static void printMenu(NavigationView nav) {
        for (int i = 0; i < nav.getMenu().size(); i++) {
            MenuItem item = nav.getMenu().getItem(i);
            // Hidden items are skipped, so only what the drawer shows is printed.
            if (item.isVisible()) {
                System.out.println("  " + item.getTitle());
            }
        }
    }
}
