/*
 * Builds the home screen: eight buttons, seven of which each open one feature screen through the
 * listener's initFragment, while the logo button shows an about dialog. When the view is inflated,
 * the host activity's MainButtonSettings decides which buttons, button blocks and vertical
 * dividers are set to GONE, so the host must be a MainActivity. onResume resets the navbar title,
 * and onClick maps each button id to a navigation id.
 */
package hu.ixsazo.backstagemobile.fragment;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hu.ixsazo.backstagemobile.MainActivity;
import hu.ixsazo.backstagemobile.R;
import hu.ixsazo.backstagemobile.activity.main.MainButtonSettings;

import java.text.DateFormat;
import java.util.Date;

public class MainPage extends BaseFragment implements View.OnClickListener {
    /**
     * Factory with no arguments; the fragment carries no arguments or state, so this is the same
     * as calling the constructor.
     */
    public static MainPage newInstance() {
        return new MainPage();
    }

    public MainPage() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_main_page, container, false);
        // Every id here must exist in fragment_main_page, because the findViewById result is used
        // without a null check. An id added here also needs a case in onClick, or its click falls
        // to the default branch and does nothing.
        int[] ids = {
                R.id.btn_main_ticket_check,
                R.id.btn_main_boarding_pass,
                R.id.btn_main_wristband_control,
                R.id.btn_main_zone_entry,
                R.id.btn_main_zone_exit,
                R.id.btn_main_redemption,
                R.id.btn_main_logo,
                R.id.btn_main_wristband_info,
        };
        // The cast ties this fragment to MainActivity. The settings are read once per inflation,
        // so a change shows only after the view is rebuilt.
        MainButtonSettings settings = ((MainActivity) getActivity()).getMainButtonSettings();
        for (int id : ids) {
            View button = view.findViewById(id);
            button.setOnClickListener(this);
            // Only hiding happens here: a button not marked hidden keeps the visibility the layout
            // gives it.
            if (settings.isButtonHidden(id)) {
                button.setVisibility(View.GONE);
            }
        }
        // hide button blocks the settings mark as hidden
        for (int fragmentId : settings.getManagedFragmentIds()) {
            if (settings.isFragmentHidden(fragmentId)) {
                // The block ids come from the settings, so each one must be a view in this layout,
                // or findViewById returns null.
                view.findViewById(fragmentId).setVisibility(View.GONE);
            }
        }
        // hide vertical dividers the settings mark as hidden
        for (int dividerId : settings.getManagedDividerIds()) {
            if (settings.isVerticalDividerHidden(dividerId)) {
                view.findViewById(dividerId).setVisibility(View.GONE);
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a listener the title is left unchanged.
        if (mListener == null) {
            return;
        }
        mListener.setNavbarTitle(R.string.app_name);
    }

    @Override
    public void onClick(View v) {
        // Each feature button maps to the nav_ id of the same name, so the listener opens the
        // screen for that navigation id.
        switch (v.getId()) {
            case R.id.btn_main_boarding_pass:
                mListener.initFragment(R.id.nav_boarding_pass);
                break;
            case R.id.btn_main_logo:
                logoClicked();
                break;
            case R.id.btn_main_redemption:
                mListener.initFragment(R.id.nav_redemption);
                break;
            case R.id.btn_main_ticket_check:
                mListener.initFragment(R.id.nav_ticket_check);
                break;
            case R.id.btn_main_wristband_control:
                mListener.initFragment(R.id.nav_wristband_control);
                break;
            case R.id.btn_main_wristband_info:
                mListener.initFragment(R.id.nav_wristband_info);
                break;
            case R.id.btn_main_zone_entry:
                mListener.initFragment(R.id.nav_zone_entry);
                break;
            case R.id.btn_main_zone_exit:
                mListener.initFragment(R.id.nav_zone_exit);
                break;
            // Ids not listed above are ignored.
            default:

        }
    }

    /**
     * Shows an about dialog with the app version, the last install or update time
     * (PackageInfo.lastUpdateTime, in epoch milliseconds), the API connection in use and the
     * website. The date and time use the device's locale formats.
     */
    protected void logoClicked() {
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            DateFormat formatDate = android.text.format.DateFormat.getDateFormat( getActivity() );
            DateFormat formatTime = android.text.format.DateFormat.getTimeFormat( getActivity() );
            Date d = new Date(pInfo.lastUpdateTime);
            MainActivity activity = (MainActivity) getActivity();
            Date onsiteExpiry = activity.getOnsiteExpiryDate();
            String onsiteInfo = "";
            String connection = getString(R.string.primary);
            // A non-null onsite expiry from the activity means the backup connection is shown.
            // Only the time of day of the expiry is printed, not its date.
            if (onsiteExpiry != null) {
                connection = getString(R.string.backup);
                // For example, an expiry at 18:30 adds a second line that ends in 18:30 in a
                // 24-hour locale.
                onsiteInfo = "\n" + getString(R.string.usin_onsite_until) + formatTime.format(onsiteExpiry);
            }
            new AlertDialog.Builder(getActivity()).setTitle(R.string.app_title).setMessage(
                    getString(R.string.version) + pInfo.versionName + "\n" +
                            getString(R.string.last_updated) + formatDate.format(d) + " " + formatTime.format(d) + "\n" +
                            getString(R.string.api_connection) + ": " + connection +  onsiteInfo + "\n" +
                            getString(R.string.website) + ": eventsite.example")
                    .create().show();
        } catch (PackageManager.NameNotFoundException e) {
            // On NameNotFoundException no dialog is shown, and the error goes only to the debug
            // log.
            Log.d("backstage", "package info not found", e);
        }
    }
}
