/*
 * Hosts the navigation drawer and one fragment container, and switches between work screens picked
 * from the drawer, from an NFC tag or at start-up. Fragments call back into it through
 * FragmentInteractionListener to get backend clients, preferences, the POS, the selected event id
 * and title changes. Network settings come from shared preferences and are checked on each resume.
 * A socket timeout reported by a fragment points backend calls at the onsite URL for ten minutes,
 * after which they return to the normal URL. NFC tags go straight to an active fragment that
 * implements NFCCallback; otherwise the user picks a screen, and the tag intent is held until that
 * fragment reports itself through setActiveFragment.
 */
package hu.ixsazo.backstagemobile;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.newland.sdk.ModuleManage;

import hu.ixsazo.backstagemobile.activity.main.EventSelector;
import hu.ixsazo.backstagemobile.activity.main.MainButtonSettings;
import hu.ixsazo.backstagemobile.activity.main.NFCCallback;
import hu.ixsazo.backstagemobile.activity.main.SettingsInitializer;
import hu.ixsazo.backstagemobile.activity.settings.NetworkPreferenceFragment;
import hu.ixsazo.backstagemobile.fragment.BaseBarcodeFragment;
import hu.ixsazo.backstagemobile.fragment.BoardingPassScan;
import hu.ixsazo.backstagemobile.fragment.MainPage;
import hu.ixsazo.backstagemobile.fragment.Redemption;
import hu.ixsazo.backstagemobile.fragment.TicketCheck;
import hu.ixsazo.backstagemobile.fragment.WristbandControl;
import hu.ixsazo.backstagemobile.fragment.WristbandInfo;
import hu.ixsazo.backstagemobile.fragment.ZoneEntry;
import hu.ixsazo.backstagemobile.fragment.ZoneExit;
import hu.ixsazo.backstagemobile.retrofit.BackstageAPIClient;
import hu.ixsazo.backstagemobile.retrofit.InvalidApiUrlException;
import hu.ixsazo.backstagemobile.retrofit.ServiceGenerator;

import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.List;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, FragmentInteractionListener {

    /**
     * Request codes that tell permission results apart; checkNetworkSettings uses the external
     * storage code when it asks for read access.
     */
    public final static int MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE = 1;
    public final static int MY_PERMISSIONS_REQUEST_CAMERA = 2;
    public final static int MY_PERMISSIONS_REQUEST_NFC = 3;

    private ModuleManage moduleManage;
    protected SharedPreferences sharedPref;

    /**
     * 10 * 60 * 1000 = 600000 ms, the length of one onsite period.
     */
    protected static final long ONSITE_TIMEOUT = 10 * 60 * 1000; // 10 mins
    /**
     * Epoch milliseconds until which backend calls use the onsite URL; 0 means normal mode and
     * that the switch back has already been announced.
     */
    protected long onsiteModeUntil = 0;

    protected MainButtonSettings mainButtonSettings;

    /**
     * Set by showFragment and setActiveFragment; initFragment uses it to skip duplicates, and key
     * handling and NFC routing use it to pick their target.
     */
    protected Fragment mActiveFragment;

    /**
     * The alert currently shown, kept so onPause can dismiss it; alerts from
     * startSettingsWithAlert clear it again in their dismiss listener.
     */
    protected AlertDialog dialog;

    protected EventSelector eventSelector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        // Reloads the event list each time the user opens the drawer;
                        // eventSelector is assigned later in onCreate, but this runs only once the
                        // drawer opens.
                        eventSelector.refresh();
                        super.onDrawerOpened(drawerView);
                    }
                };
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // Only on a fresh start; after a recreation the fragment manager restores the shown
        // fragment. Id 0 matches no drawer entry, so initFragment shows MainPage.
        if (savedInstanceState == null) {
            initFragment(0);
        }

        refreshDrawerOptionsVisibility();

        if (eventSelector == null) {
            eventSelector = new EventSelector(this, navigationView);
        }

        // Only on a fresh start, so a recreation does not process the launching NFC intent a
        // second time.
        if (savedInstanceState == null) {
            checkNfcIntent();
        }

        initModuleManage();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (getFragmentManager().getBackStackEntryCount() > 0) {
                getFragmentManager().popBackStack();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void showEventSelector() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (!drawer.isDrawerOpen(GravityCompat.START))
            drawer.openDrawer(GravityCompat.START);
        // Opens the drawer first if needed, then the event selector's menu inside it.
        eventSelector.openMenu();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Event data is set up only once the storage permission, presets and certificate all check
        // out; otherwise the check has asked for permission or shown an alert and returned false.
        if (checkNetworkSettings()) {
            eventSelector.onCreate();
        }

        // refresh returns true when the button settings changed; recreating the activity rebuilds
        // the drawer and main screen so they match.
        if (getMainButtonSettings().refresh(this)) {
            Log.d("backstage", "Main screen button settings changed, recreating activity");
            recreate();
        }
    }

    @Override
    public void onPause() {
        // Dismissing here does not fire a cancel listener, so an alert from startSettingsWithAlert
        // is dropped without opening settings.
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onPause();
    }

    public void refreshDrawerOptionsVisibility() {
        // Drawer entries whose visibility follows the main button settings; settings, quit and
        // event entries are not in this list and stay as they are.
        int drawerOptionIds[] = new int[]{R.id.nav_wristband_control, R.id.nav_boarding_pass, R.id.nav_ticket_check, R.id.nav_zone_entry, R.id.nav_zone_exit, R.id.nav_redemption, R.id.nav_wristband_info};
        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView == null) {
            // navigation view not available yet
            return;
        }
        for (int id: drawerOptionIds) {
            MenuItem item = navigationView.getMenu().findItem(id);
            if (item != null) {
                item.setVisible(!getMainButtonSettings().isButtonHidden(id));
            }
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The event selector consumes clicks on its own entries and returns true for them; any
        // other id is treated as a screen choice.
        if (!eventSelector.handleNavigationClick(id)) {
            initFragment(id);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void initFragment(int id) {
        // Each screen branch returns early when a fragment of that type is already active, so
        // choosing it again adds nothing to the back stack; the screens that need the module
        // manager get it before they are shown.
        if (id == R.id.nav_wristband_control) {
            if (mActiveFragment instanceof WristbandControl) return;
            WristbandControl wc = new WristbandControl();
            wc.setModuleManage(moduleManage);
            showFragment(wc);
        } else if (id == R.id.nav_boarding_pass) {
            if (mActiveFragment instanceof BoardingPassScan) return;
            showFragment(new BoardingPassScan());
        } else if (id == R.id.nav_ticket_check) {
            if (mActiveFragment instanceof TicketCheck) return;
            TicketCheck tc = new TicketCheck();
            tc.setModuleManage(moduleManage);
            showFragment(tc);
        } else if (id == R.id.nav_redemption) {
            if (mActiveFragment instanceof Redemption) return;
            showFragment(new Redemption());
        } else if (id == R.id.nav_zone_entry) {
            if (mActiveFragment instanceof ZoneEntry) return;
            ZoneEntry ze = new ZoneEntry();
            ze.setModuleManage(moduleManage);
            showFragment(ze);
        } else if (id == R.id.nav_zone_exit) {
            if (mActiveFragment instanceof ZoneExit) return;
            ZoneExit ze = new ZoneExit();
            ze.setModuleManage(moduleManage);
            showFragment(ze);
        } else if (id == R.id.nav_wristband_info) {
            if (mActiveFragment instanceof WristbandInfo) return;
            WristbandInfo wi = new WristbandInfo();
            wi.setModuleManage(moduleManage);
            showFragment(wi);
        } else if (id == R.id.nav_settings) {
            startSettings();
        } else if (id == R.id.nav_quit) {
            // Stops the barcode reader before System.exit ends the process.
            if (mActiveFragment instanceof BaseBarcodeFragment) {
                ((BaseBarcodeFragment)mActiveFragment).stopBarcodeReader();
            }
            System.exit(1);
        } else {
            // Any id not matched above, including the 0 passed from onCreate, shows the main page.
            if (mActiveFragment instanceof MainPage) return;
            showFragment(new MainPage());
        }

    }

    private void initModuleManage() {
        // Called at the end of onCreate, after the start-up fragment and NFC handling; screens
        // built later from user choices get this instance.
        moduleManage = ModuleManage.getInstance();
    }

    @Override
    public void showFragment(Fragment fragment) {
        // The first fragment is not put on the back stack, so Back from it leaves the activity.
        // For example, after Main, then TicketCheck, then ZoneEntry, the stack holds two entries.
        boolean isFirst = mActiveFragment == null;
        mActiveFragment = fragment;
        FragmentTransaction tr = getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, mActiveFragment);
        if (!isFirst) {
            tr.addToBackStack(null);
        }
        tr.commit();
    }

    public boolean checkNetworkSettings() {
        // Without read permission this only starts the request and returns false; the check runs
        // again on a later resume.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted

            Log.d("backstage", "No storage read permission");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE
            );
        } else {
            // Presets are applied before the certificate check so that the check uses them.
            SettingsInitializer.checkForPresets(sharedPref, this);
            try {
                // Builds the generator from the current URL, certificate path and password;
                // returning normally is the only path that yields true.
                serviceGenerator().checkCertificate(getCertPath(), getCertPassword());
                return true;
            } catch (InvalidApiUrlException e) {
                startSettingsWithAlert(
                        R.string.invalid_api_url,
                        R.string.please_set_the_correct_api_url,
                        NetworkPreferenceFragment.class.getName()
                );
            } catch (Exception e) {
                Log.d("backstage", "Network check failed", e);
                String errMsg = e.getLocalizedMessage();
                // An exception may carry no message (a cut-off file), so this is "null" then.
                String message = String.valueOf(e.getMessage());
                Log.d("backstage", message);
                // Turns known low-level messages into readable text and keeps the localized
                // message otherwise. For example, a message containing "ENOENT" shows
                // certificate_not_found, and a message-less exception gives "null", which matches
                // neither.
                if (message.contains("wrong password")) {
                    errMsg = getString(R.string.wrong_password_or_corrupted_file);
                } else if (message.contains("ENOENT")) {
                    errMsg = getString(R.string.certificate_not_found);
                }
                startSettingsWithAlert(
                        getString(R.string.certificate_error),
                        errMsg,
                        NetworkPreferenceFragment.class.getName()
                );
            }
        }
        return false;
    }

    public void startSettings() {
        startSettings(null);
    }

    public void startSettings(String fragment) {
        Intent intent = new Intent(this, SettingsActivity.class);
        // Names a settings fragment to open directly; with null the settings screen opens at its
        // default page.
        if (fragment != null) {
            intent.putExtra(":android:show_fragment", fragment);
        }
        startActivity(intent);
    }

    public void startSettingsWithAlert(final int title, final int message, final String fragment) {
        startSettingsWithAlert(
                getString(title),
                getString(message),
                fragment
        );
    }

    /**
     * Both the OK button and cancelling open the settings screen with the given fragment, and the
     * dismiss listener then clears the dialog field.
     */
    public void startSettingsWithAlert(final String title, final String message, final String fragment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(message);
        builder.setNeutralButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startSettings(fragment);
            }
        });
        dialog = builder.create();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                startSettings(fragment);
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                dialog = null;
            }
        });
        dialog.show();
    }

    @Override
    public void setActiveFragment(Fragment fragment) {
        // Also sets the field after a recreation, where the fragment manager restores the shown
        // fragment without showFragment.
        if (!fragment.equals(mActiveFragment)) {
            mActiveFragment = fragment;
        }
        // A tag intent stored by the NFC chooser is replayed once the chosen fragment reports
        // itself, so it reaches that fragment's newNFCTagFound; clearing it afterwards delivers it
        // once.
        if (pendingIntent != null) {
            onNewIntent(pendingIntent);
            pendingIntent = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Volume keys go to a barcode fragment; returning false otherwise leaves them to
                // the system. Camera and focus keys are consumed.
                if (mActiveFragment != null && mActiveFragment instanceof BaseBarcodeFragment) {
                    return ((BaseBarcodeFragment) mActiveFragment).onKeyDown(keyCode, event);
                } else {
                    return false;
                }
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    protected void checkNfcIntent() {
        Intent intent = getIntent();
        // Handles an activity launched by an NFC tech-discovered intent the same way as one
        // delivered later.
        if(intent != null && NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            Log.d("backstage", "found incoming TECH_DISCOVERED intent");
            onNewIntent(intent);
        }
    }

    /**
     * NFC intent waiting for the fragment chosen in the NFC dialog; setActiveFragment replays it.
     */
    protected Intent pendingIntent;

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        final Parcelable tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        // Ignores intents without a Tag extra.
        if (tag == null || !(tag instanceof Tag)) {
            // not a recognized nfc bracelet
            return;
        }

        if (mActiveFragment instanceof NFCCallback) {
            ((NFCCallback) mActiveFragment).newNFCTagFound((Tag)tag);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);


            final String[] options = getResources().getStringArray(R.array.nfc_actions_array);

            // Screen ids passed with the action labels to filterNFCActions, which returns id and
            // label pairs; first is used as the screen id and second as the list label.
            int actionIds[] = new int[]{
                    R.id.nav_wristband_control,
                    R.id.nav_zone_entry,
                    R.id.nav_zone_exit,
                    R.id.nav_ticket_check,
                    R.id.nav_redemption,
                    R.id.nav_wristband_info,
                    R.id.nav_boarding_pass,
            };

            final List<Pair<Integer, String>> menuItems = getMainButtonSettings().filterNFCActions(options, actionIds);
            String[] menuLabels = new String[menuItems.size()];
            for (int i = 0; i<menuItems.size(); i++) {
                menuLabels[i] = menuItems.get(i).second;
            }

            builder.setTitle(R.string.new_nfc_tag_discovered)
                    .setItems(menuLabels, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Guards the index against the filtered list before using it.
                            if (which >= 0 && which < menuItems.size()) {
                                initFragment(menuItems.get(which).first);
                                // The fragment transaction commits later, so the intent is stored
                                // here and replayed when the new fragment calls setActiveFragment.
                                pendingIntent = intent;
                            } else {
                                Log.d("backstage", "Unknown option selected: " + which);
                            }
                        }
                    });

            // Kept in the field so onPause can dismiss the chooser.
            dialog = builder.create();
            dialog.show();
        }

    }

    @Override
    public void setNavbarTitle(String title) {
        setTitle(title);
    }

    @Override
    public void setNavbarTitle(int id) {
        setTitle(id);
    }

    @Override
    public void notifyAboutNetworkIssue(Throwable e) {
        // Only socket timeouts switch to onsite mode; other errors are ignored here.
        if (!(e instanceof SocketTimeoutException)) {
            return;
        }

        long curTime = System.currentTimeMillis();

        // A timeout during an onsite period does not extend it. For example, a timeout at time t
        // sets the limit to t + 600000, and later timeouts before then change nothing.
        if (onsiteModeUntil > curTime) {
            // already in onsite mode
            return;
        }

        onsiteModeUntil = curTime + ONSITE_TIMEOUT;

        Log.w("backstage", "Backend call timed out, switching to onsite url now.");
        Toast.makeText(this, R.string.switch_to_onside, Toast.LENGTH_LONG).show();
    }

    @Override
    public ServiceGenerator serviceGenerator() {
        // Built on every call from the current URL choice, so a switch to or from onsite mode
        // applies to the next backend() call.
        return ServiceGenerator.getInstance(getApiBaseUrlWithFallback(), getCertPath(), getCertPassword());
    }

    public MainButtonSettings getMainButtonSettings() {
        // Built lazily on first use and kept for the activity's lifetime.
        if (mainButtonSettings == null) {
            mainButtonSettings = new MainButtonSettings().initialize(this);
        }
        return mainButtonSettings;
    }

    @Override
    public BackstageAPIClient backend() {
        return serviceGenerator().createService();
    }

    public String getApiBaseUrlWithFallback() {
        String backendUrl = getApiBaseUrl();
        // For example, with the limit at 1000 and the time at 2000 the period has expired, so one
        // toast is shown and the limit reset to 0, so later calls return the normal URL without a
        // toast.
        if (onsiteModeUntil < System.currentTimeMillis()) {
            // not in onsite mode

            if (onsiteModeUntil > 0) {
                // onsite time expired
                // inform the user we are switching back to normal mode
                Toast.makeText(this, R.string.switching_to_backend, Toast.LENGTH_LONG).show();
                onsiteModeUntil = 0;
            }
            return backendUrl;
        } else {
            return getApiOnsiteBaseUrl();
        }
    }

    public Date getOnsiteExpiryDate() {
        // Returns null whenever onsite mode is not active, including when the limit is 0.
        if (onsiteModeUntil < System.currentTimeMillis()) {
            return null;
        }
        return new Date(onsiteModeUntil);
    }

    /**
     * Each network getter reads a preference keyed by a string resource and falls back to a
     * resource default when unset.
     */
    public String getApiBaseUrl() {
        return sharedPref.getString(
                getString(R.string.network_backend_url),
                getString(R.string.pref_default_api_url)
        );
    }

    public String getApiOnsiteBaseUrl() {
        return sharedPref.getString(
                getString(R.string.network_backend_onsite_url),
                getString(R.string.pref_default_api_onsite_url)
        );
    }

    public String getCertPath() {
        return sharedPref.getString(
                getString(R.string.network_certificate_path),
                getString(R.string.pref_default_certificate_path)
        );
    }

    /**
     * Falls back to an empty password when none is stored.
     */
    public String getCertPassword() {
        return sharedPref.getString(
                getString(R.string.network_certificate_password),
                ""
        );
    }

    @Override
    public String getPOS() {
        return sharedPref.getString(
                getString(R.string.network_pos),
                getString(R.string.pref_default_pos)
        );
    }

    @Override
    public String getEventId() {
        // Reflects the event chosen in the drawer's event selector.
        return eventSelector.getSelectedEventCode();
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        return sharedPref;
    }

}
