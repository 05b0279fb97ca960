/*
 * Lets the user pick the current event from a list downloaded from the backend, and keeps that
 * choice in shared preferences. onCreate starts the download through refresh. Its asynchronous
 * Retrofit callbacks either fill the events list or send the user to the network settings. Tapping
 * the drawer header toggles between the normal drawer menu and the event list, which is injected
 * as menu items with ids from BASEID upward. handleNavigationClick maps a clicked id back to its
 * event, and isOpen is the shared flag that tells which of the two menus the drawer shows.
 */
package hu.ixsazo.backstagemobile.activity.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import hu.ixsazo.backstagemobile.MainActivity;
import hu.ixsazo.backstagemobile.R;
import hu.ixsazo.backstagemobile.activity.settings.NetworkPreferenceFragment;
import hu.ixsazo.backstagemobile.retrofit.APIError;
import hu.ixsazo.backstagemobile.retrofit.Event;
import hu.ixsazo.backstagemobile.retrofit.EventResult;
import hu.ixsazo.backstagemobile.retrofit.InvalidApiUrlException;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

//TODO: A group should be added under the navbar for this. Instead of the inserted menu items
public class EventSelector implements Callback<EventResult>, View.OnClickListener {
    /**
     * Preference keys under which selectEvent stores the chosen event; the getSelected methods
     * read them back and return null until an event has been chosen.
     */
    public static final String PREF_EVENT_CODE = "eventSelector.event.code";
    public static final String PREF_EVENT_NAME = "eventSelector.event.name";

    /**
     * An event's menu item id is BASEID plus its list index, so three events get 42000, 42001 and
     * 42002; handleNavigationClick subtracts it again.
     */
    protected static final int BASEID = 42000;

    protected MainActivity activity;
    protected NavigationView navigationView;

    /**
     * Null until the first successful download; isInitialized and openMenu use this to tell a list
     * not yet loaded from an empty one.
     */
    protected List<Event> events;
    private GestureDetector gestureDetector;

    /**
     * True while the drawer shows the event list instead of the normal menu; only openMenu and
     * closeMenu change it.
     */
    protected boolean isOpen = false;
    /**
     * Keeps refresh from repeating the invalid-URL alert; only a successful response resets it.
     */
    protected boolean hasBeenNotified = false;

    public EventSelector(MainActivity activity, NavigationView navigationView) {
        this.activity = activity;
        this.navigationView = navigationView;
    }

    /**
     * Looks up header views, so it must run after the navigation header exists; the download is
     * skipped when events are already loaded.
     */
    public void onCreate() {
        if (events == null) {
            refresh();
        }

        gestureDetector = new GestureDetector(activity, new MyDoubleTapListener());

        View header = navigationView.getHeaderView(0);
        View view = header.findViewById(R.id.eventSelector);
        view.setOnClickListener(this);

        View navbarIcon = header.findViewById(R.id.navbarIcon);
        // Every touch on the icon is fed to the gesture detector and consumed, so only the double
        // tap handled by MyDoubleTapListener has an effect.
        navbarIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

        // Restores the header label from preferences, so the previous choice shows before any
        // download completes.
        String selectedName = getSelectedEventName();
        if (selectedName != null) {
            TextView display=header.findViewById(R.id.eventDisplayView);
            display.setText(selectedName);
        }
    }

    public boolean isInitialized() {
        return events != null;
    }

    /**
     * Only queues the request; events is set later in onResponse, so it is not yet filled when
     * this method returns.
     */
    public void refresh() {
        try {
            Call<EventResult> call = activity.backend().events(activity.getPOS(), null);
            call.enqueue(this);
        } catch (InvalidApiUrlException e) {
            // Only the first invalid-URL failure opens the settings screen; later calls return
            // silently until a successful response clears the flag.
            if (hasBeenNotified) {
                return;
            }

            activity.startSettingsWithAlert(
                    R.string.invalid_api_url,
                    R.string.please_set_the_correct_api_url,
                    NetworkPreferenceFragment.class.getName()
            );
            hasBeenNotified = true;
        }
    }

    @Override
    public void onResponse(Call<EventResult> call, Response<EventResult> response) {
        // A non-successful reply is only logged, and any earlier events list stays in place.
        if (response.isSuccessful()) {
            hasBeenNotified = false;
            // Replaces the list without rebuilding a menu that is already open; the new items
            // appear the next time openMenu runs.
            events = response.body().getEvents();
            Log.d("eventselector", "Finished downloading events, found: " + events.size() + " events");
        } else {
            APIError error = activity.serviceGenerator().parseError(response);
            Log.d("eventselector", "Got error:" + error.getMessage());
        }
    }

    @Override
    public void onFailure(Call<EventResult> call, Throwable t) {
        Log.w("eventselector", "Event downloading failed", t);
        // Unlike the invalid-URL case, a transport failure opens the network settings every time,
        // with the error text appended to the message.
        activity.notifyAboutNetworkIssue(t);

        activity.startSettingsWithAlert(
                activity.getString(R.string.network_error),
                activity.getString(R.string.error_communicating_with_backend) + "\n" + t.getLocalizedMessage(),
                NetworkPreferenceFragment.class.getName()
        );
    }

    @Override
    public void onClick(View v) {
        if (isOpen) {
            closeMenu();
        } else {
            openMenu();
        }
    }

    /**
     * Returns true only when the event list is open and the id lies in BASEID to BASEID+size-1.
     * For example, with 5 events id 42004 selects index 4, while 42005 returns false and is left
     * for the caller to handle as a normal drawer item.
     */
    public boolean handleNavigationClick(int id) {
        if (!isOpen) {
            return false;
        }

        if (id >= BASEID && id < events.size() + BASEID) {
            selectEvent(events.get(id - BASEID));
            return true;
        } else {
            return false;
        }
    }

    public void selectEvent(Event event) {
        Log.d("eventselector", "Selected event: [" + event.getCode() + "] " + event.getName());
        TextView v=navigationView.getHeaderView(0).findViewById(R.id.eventDisplayView);
        v.setText(event.getName());

        // apply writes to disk in the background, but the in-memory preferences already hold the
        // new values, so getSelectedEventCode sees them at once.
        SharedPreferences.Editor editor = activity.getSharedPreferences().edit();
        editor.putString(PREF_EVENT_CODE, event.getCode());
        editor.putString(PREF_EVENT_NAME, event.getName());
        editor.apply();
    }

    public String getSelectedEventCode() {
        return activity.getSharedPreferences()
            .getString(PREF_EVENT_CODE, null);
    }

    public String getSelectedEventName() {
        return activity.getSharedPreferences()
            .getString(PREF_EVENT_NAME, null);
    }

    /**
     * Replaces the whole drawer menu with one item per event; if events is still null, the menu is
     * left empty but is still marked open.
     */
    public void openMenu() {
        Menu menu = navigationView.getMenu();
        menu.clear();

        if (events != null) {
            for (int i = 0; i < events.size(); i++) {
                Event event = events.get(i);
                menu.add(Menu.NONE, BASEID + i, Menu.NONE, event.getName());
            }
        }

        getToggleView().setImageResource(R.drawable.ic_arrow_drop_up_white_24dp);
        isOpen = true;
    }

    public void closeMenu() {
        // Clearing dropped the normal items, so the menu is inflated again and the activity
        // reapplies which items are visible.
        navigationView.getMenu().clear();
        navigationView.inflateMenu(R.menu.activity_main_drawer);
        activity.refreshDrawerOptionsVisibility();
        getToggleView().setImageResource(R.drawable.ic_arrow_drop_down_white_24dp);
        isOpen = false;
    }

    protected ImageView getToggleView() {
        return navigationView.getHeaderView(0).findViewById(R.id.eventSelectorOpener);
    }

    /**
     * A double tap on the header icon opens the configured web address in a browser.
     */
    class MyDoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.config_backstage_url)));
            activity.startActivity(browserIntent);
            return true;
        }
    }
}
