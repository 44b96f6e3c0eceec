/*
 * Builds the settings screen. Three switches each start from the value stored in RCPreferences and
 * write it back on every toggle, so a change is kept at once with no save step. One button opens
 * Launcher's default nav app dialog and another goes back through the activity. isMetric is
 * static, so other code can read the unit choice, with its locale fallback, without this fragment.
 */
package com.prironex.placemaker;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.prironex.placemaker.ui.Launcher;

import java.util.Locale;

/**
 * The settings the app reads: distance units, the default nav app, navigating by address or by
 * coordinates, and the saved lists' order, all kept through RCPreferences.
 */
public class RCSettingsFragment extends Fragment {

    private static final String TAG = "RCSettingsFragment";

    /**
     * Until the user chooses, the units follow the locale: miles in the US, the UK, Liberia and
     * Myanmar, kilometres elsewhere.
     */
    public static Boolean isMetric(Activity activity) {
        // Only a stored choice overrides the locale. The preference is written the first time the
        // switch is toggled, and from then on the locale is ignored, even if the user switches
        // back.
        if (RCPreferences.contains(activity, R.string.preference_metric)) {
            return RCPreferences.getBoolValue(activity, R.string.preference_metric);
        }
        String country = Locale.getDefault().getCountry();
        // For example, the country "GB" gives false (miles) and "DE" gives true (kilometres).
        return !(country.equals("US") || country.equals("GB") || country.equals("LR") || country.equals("MM"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings, container, false);
        Activity activity = getActivity();

        Switch metric = root.findViewById(R.id.settings_metric);
        // setChecked runs before the listener is set, so showing the locale default does not store
        // it as a choice; in the other order, opening the screen could write the preference.
        metric.setChecked(isMetric(activity));
        metric.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RCPreferences.putBool(activity, R.string.preference_metric, isChecked);
            }
        });

        Switch byAddress = root.findViewById(R.id.settings_nav_by_address);
        // Only the exact value "address" turns the switch on; "gps" or no stored value leaves it
        // off.
        byAddress.setChecked("address".equals(RCPreferences.getStringValue(activity, R.string.nav_prefer_address)));
        byAddress.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RCPreferences.putString(activity, R.string.nav_prefer_address, isChecked ? "address" : "gps");
            }
        });

        Switch mostRecent = root.findViewById(R.id.settings_by_most_recently_used);
        mostRecent.setChecked(RCPreferences.getBoolValue(activity, R.string.by_most_recently_used));
        mostRecent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RCPreferences.putBool(activity, R.string.by_most_recently_used, isChecked);
            }
        });

        root.findViewById(R.id.settings_default_nav_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Launcher.setDefaultNavAppDialog(null, "", activity);
            }
        });

        root.findViewById(R.id.settings_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the screen the same way the system back key does.
                activity.onBackPressed();
            }
        });
        return root;
    }
}
