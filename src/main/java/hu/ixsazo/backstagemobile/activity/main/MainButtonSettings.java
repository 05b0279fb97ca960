/*
 * Decides which main-screen buttons, button groups and dividers are hidden, based on boolean
 * preferences. Three static tables link the ids. fragmentMap ties each group box and horizontal
 * divider to its buttons, verticalDividerMap ties each vertical divider to the pair of buttons it
 * separates, and buttonConfigNames ties each button and drawer item to the string resource that
 * names its preference key. loadFromPreferences fills hiddenButtons from those keys, and the
 * hidden-state queries read only that cache, so initialize or refresh must run first.
 */
package hu.ixsazo.backstagemobile.activity.main;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Pair;

import hu.ixsazo.backstagemobile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainButtonSettings {

    // Map from fragment ids to btn ids
    private static final Map<Integer, List<Integer>> fragmentMap = new HashMap<Integer, List<Integer>>() {{
        put(R.id.divider_wristband_control, new ArrayList<Integer>() {{
            add(R.id.btn_main_wristband_control);
        }});

        // Each group box and its horizontal divider list the same buttons, so both hide together
        // once all of those buttons are hidden.
        put(R.id.main_fragment_zone_entry_exit_box, new ArrayList<Integer>() {{
            add(R.id.btn_main_zone_entry);
            add(R.id.btn_main_zone_exit);
        }});

        put(R.id.divider_zone_entry_exit, new ArrayList<Integer>() {{
            add(R.id.btn_main_zone_entry);
            add(R.id.btn_main_zone_exit);
        }});

        put(R.id.main_fragment_ticket_check_redemption_box, new ArrayList<Integer>() {{
            add(R.id.btn_main_ticket_check);
            add(R.id.btn_main_redemption);
        }});

        put(R.id.divider_ticket_check_redemption, new ArrayList<Integer>() {{
            add(R.id.btn_main_ticket_check);
            add(R.id.btn_main_redemption);
        }});

        put(R.id.main_fragment_wristband_info_boarding_pass_box, new ArrayList<Integer>() {{
            add(R.id.btn_main_wristband_info);
            add(R.id.btn_main_boarding_pass);
        }});

        put(R.id.divider_wristband_info_boarding_pass, new ArrayList<Integer>() {{
            add(R.id.btn_main_wristband_info);
            add(R.id.btn_main_boarding_pass);
        }});
    }};

    /**
     * A vertical divider sits between two buttons, so hiding either one is enough to hide the
     * divider.
     */
    private static final Map<Integer, List<Integer>> verticalDividerMap = new HashMap<Integer, List<Integer>>() {{
        put(R.id.vertical_divider_zone_entry_exit, new ArrayList<Integer>() {{
            add(R.id.btn_main_zone_entry);
            add(R.id.btn_main_zone_exit);
        }});
        put(R.id.vertical_divider_ticket_check_redemption, new ArrayList<Integer>() {{
            add(R.id.btn_main_ticket_check);
            add(R.id.btn_main_redemption);
        }});
        put(R.id.vertical_divider_wristband_info_boarding_pass, new ArrayList<Integer>() {{
            add(R.id.btn_main_wristband_info);
            add(R.id.btn_main_boarding_pass);
        }});
    }};

    /**
     * A main button and its drawer counterpart map to the same string, so one preference hides
     * both of them.
     */
    private static final Map<Integer, Integer> buttonConfigNames = new HashMap<Integer, Integer>() {{
        put(R.id.btn_main_wristband_control, R.string.main_menu_hide_wristband_controls);
        put(R.id.btn_main_zone_entry, R.string.main_menu_hide_zone_entry);
        put(R.id.btn_main_zone_exit, R.string.main_menu_hide_zone_exit);
        put(R.id.btn_main_ticket_check, R.string.main_menu_hide_ticket_check);
        put(R.id.btn_main_redemption, R.string.main_menu_hide_redemption);
        put(R.id.btn_main_wristband_info, R.string.main_menu_hide_wristband_info);
        put(R.id.btn_main_boarding_pass, R.string.main_menu_hide_boarding_pass);

        put(R.id.nav_wristband_control, R.string.main_menu_hide_wristband_controls);
        put(R.id.nav_zone_entry, R.string.main_menu_hide_zone_entry);
        put(R.id.nav_zone_exit, R.string.main_menu_hide_zone_exit);
        put(R.id.nav_ticket_check, R.string.main_menu_hide_ticket_check);
        put(R.id.nav_redemption, R.string.main_menu_hide_redemption);
        put(R.id.nav_wristband_info, R.string.main_menu_hide_wristband_info);
        put(R.id.nav_boarding_pass, R.string.main_menu_hide_boarding_pass);
    }};

    /**
     * Holds only ids whose preference key exists; ids that are absent count as visible.
     */
    private final Map<Integer, Boolean> hiddenButtons = new HashMap<>();

    public MainButtonSettings() {
    }

    public MainButtonSettings initialize(Activity activity) {
        loadFromPreferences(activity);

        return this;
    }

    /**
     * Reloads and reports whether any stored value changed, by comparing fingerprints taken before
     * and after. For example, turning zone exit from false to true changes its entry from
     * id:false; to id:true;.
     */
    public boolean refresh(Activity activity) {
        String fingerprint = getButtonFingerprint();
        loadFromPreferences(activity);
        return !fingerprint.equals(getButtonFingerprint());
    }

    /**
     * Serialises the cache as key:value; pairs in map iteration order; it is used only to compare
     * before and after within one instance.
     */
    private String getButtonFingerprint() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, Boolean> entry : hiddenButtons.entrySet()) {
            sb.append(entry.getKey());
            sb.append(":");
            sb.append(entry.getValue());
            sb.append(";");
        }
        return sb.toString();
    }

    /**
     * The preference key for each id is the localised text of its string resource, obtained
     * through getString.
     */
    protected void loadFromPreferences(Context activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        for (Map.Entry<Integer, Integer> entry : buttonConfigNames.entrySet()) {
            String label = activity.getString(entry.getValue());

            // Keys never written are skipped, so their ids keep whatever the cache already holds,
            // and a fresh instance treats them as visible.
            if (!prefs.contains(label)) {
                continue;
            }

            hiddenButtons.put(entry.getKey(), prefs.getBoolean(label, false));
        }
    }

    public boolean isButtonHidden(int buttonId) {
        if (!hiddenButtons.containsKey(buttonId)) {
            return false;
        }

        // Boolean.TRUE.equals also handles a null value by returning false.
        return (Boolean.TRUE.equals(hiddenButtons.get(buttonId)));
    }

    /**
     * These return key-set views of the static tables, which callers iterate to apply visibility
     * to each view.
     */
    public Set<Integer> getManagedFragmentIds() {
        return fragmentMap.keySet();
    }

    public Set<Integer> getManagedDividerIds() {
        return verticalDividerMap.keySet();
    }

    /**
     * A group is hidden only when every one of its buttons is hidden; an unknown id or a single
     * visible button keeps it shown. For example, ticket check hidden and redemption visible gives
     * false.
     */
    public boolean isFragmentHidden(int fragmentId) {
        if (!fragmentMap.containsKey(fragmentId)) {
            return false;
        }

        for (Integer buttonId : fragmentMap.get(fragmentId)) {
            if (!isButtonHidden(buttonId)) {
                return false;
            }
        }
        return true;
    }

    /**
     * This is the opposite rule to groups: any hidden button hides the divider, while an unknown
     * id never does.
     */
    public boolean isVerticalDividerHidden(int dividerId) {
        if (!verticalDividerMap.containsKey(dividerId)) {
            return false;
        }

        for (Integer buttonId : verticalDividerMap.get(dividerId)) {
            if (isButtonHidden(buttonId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pairs each id with the action at the same index and drops the hidden ones. Arrays of
     * different lengths are cut to the shorter, so actions A, B, C with ids 1, 2 yield at most two
     * pairs.
     */
    public List<Pair<Integer, String>> filterNFCActions(String actions[], int ids[]) {
        List<Pair<Integer, String>> filtered = new ArrayList<>();
        for (int i = 0; i < actions.length && i < ids.length; i++) {
            if (!isButtonHidden(ids[i])) {
                filtered.add(new Pair<>(ids[i], actions[i]));
            }
        }
        return filtered;
    }
}
