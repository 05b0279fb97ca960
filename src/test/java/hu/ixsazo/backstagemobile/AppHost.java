package hu.ixsazo.backstagemobile;

import android.Manifest;
import android.app.AlertDialog;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not a test): launches MainActivity on the Robolectric host the way a device would,
 * with storage permission granted and the folder given as -Dstorage on its external storage; lets
 * it run its first network calls, saves target/start-screen.png and target/start-drawer.png and
 * prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppHost {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Device.placeStorage(new File(System.getProperty("storage", "stubs/sdcard")));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.idleUntil(() -> activity.eventSelector.isInitialized() || activity.dialog != null, 15000);

        System.out.println("== Screen: " + activity.getTitle());
        Device.screenshot(activity.getWindow().getDecorView(), new File("target/start-screen.png"));
        for (String text : Device.shownTexts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (alert != null && alert.isShowing()) {
            System.out.println("== Alert: " + shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage());
        }

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        Device.idleUntil(() -> drawer.isDrawerOpen(GravityCompat.START), 1000);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        System.out.println("== Drawer: " + ((TextView) nav.getHeaderView(0).findViewById(R.id.eventDisplayView)).getText());
        printMenu(nav);
        Device.screenshot(activity.getWindow().getDecorView(), new File("target/start-drawer.png"));
        activity.eventSelector.openMenu();
        System.out.println("== Event selector:");
        printMenu(nav);
        System.out.println("Screenshots: target/start-screen.png, target/start-drawer.png");
    }

    private static void printMenu(NavigationView nav) {
        for (int i = 0; i < nav.getMenu().size(); i++) {
            MenuItem item = nav.getMenu().getItem(i);
            if (item.isVisible()) {
                System.out.println("  " + item.getTitle());
            }
        }
    }
}
