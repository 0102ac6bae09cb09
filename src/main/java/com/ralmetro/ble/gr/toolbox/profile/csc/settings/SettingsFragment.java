/*
 * Shows the CSC preference screen and gives other code static readers for its two values, so they
 * can be read from the shared preferences without the fragment. Both readers parse the stored
 * string through parse and fall back to a default.
 */
package com.ralmetro.ble.gr.toolbox.profile.csc.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.ralmetro.ble.gr.toolbox.profile.csc.R;

/**
 * CSC settings: the wheel circumference in millimetres and the units. Both live in the default
 * shared preferences as strings, as list and text preferences store them.
 */
public class SettingsFragment extends PreferenceFragment {
    private static final String KEY_WHEEL_SIZE = "settings_csc_wheel_size";
    private static final String KEY_UNIT = "settings_csc_unit";
    /**
     * Used when the wheel size is missing or not a whole number; for example "26in" yields 2100.
     */
    private static final int DEFAULT_WHEEL_SIZE = 2100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_csc);
    }

    public static int getWheelSize(SharedPreferences prefs) {
        return parse(prefs.getString(KEY_WHEEL_SIZE, null), DEFAULT_WHEEL_SIZE);
    }

    /**
     * 0: m/s and km, 1: km/h and km, 2: mph, yd and mile.
     */
    public static int getUnit(SharedPreferences prefs) {
        return parse(prefs.getString(KEY_UNIT, null), 0);
    }

    private static int parse(String value, int def) {
        try {
            // The value is trimmed first, so " 2096 " parses to 2096; null means the key was never
            // set.
            return value == null ? def : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
