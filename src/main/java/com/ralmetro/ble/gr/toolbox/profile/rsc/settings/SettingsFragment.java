/*
 * Shows the RSC preference screen and offers a static reader of the stored unit for code that has
 * only the shared preferences.
 */
package com.ralmetro.ble.gr.toolbox.profile.rsc.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.ralmetro.ble.gr.toolbox.profile.rsc.R;

/**
 * RSC settings: the units, kept as a string in the default shared preferences.
 */
public class SettingsFragment extends PreferenceFragment {
    private static final String KEY_UNIT = "settings_rsc_unit";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_rsc);
    }

    /**
     * 0: m/s, 1: km/h, 2: imperial (mph, yd, mile).
     */
    public static int getUnit(SharedPreferences prefs) {
        try {
            // A missing key reads as "0". The string is not trimmed, so " 1" throws and also gives
            // 0.
            return Integer.parseInt(prefs.getString(KEY_UNIT, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
