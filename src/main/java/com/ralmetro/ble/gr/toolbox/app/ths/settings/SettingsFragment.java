/*
 * Shows three numeric connection settings loaded from an XML preference resource and checks each
 * entry before it is stored. onCreatePreferences finds the three edit-text preferences and sends
 * their edits to onPreferenceChange, which rejects out-of-range numbers with an error toast. The
 * summaries are written by the three init…Summary helpers, once in onResume and again after every
 * stored change through the shared-preference listener. That listener is registered only between
 * onResume and onPause.
 */
package com.ralmetro.ble.gr.toolbox.app.ths.settings;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.ralmetro.ble.gr.toolbox.app.ths.R;
import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;

public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {
    private EditTextPreference ciEdit;
    private EditTextPreference mtuEdit;
    private EditTextPreference pduEdit;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.settings_ths);

        // Hide the Icon space, leaving only title and summary
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        // Only direct children of the screen are covered; preferences nested inside a category
        // keep their icon space.
        for (int i = 0; i < preferenceScreen.getPreferenceCount(); i++) {
            preferenceScreen.getPreference(i).setIconSpaceReserved(false);
        }
        // The three keys must exist in settings_ths, because the listener calls below use these
        // fields without a null check.
        ciEdit = preferenceScreen.findPreference(getString(R.string.ths_setting_ci_key));
        mtuEdit = preferenceScreen.findPreference(getString(R.string.ths_setting_mtu_key));
        pduEdit = preferenceScreen.findPreference(getString(R.string.ths_setting_pdu_key));
        ciEdit.setOnPreferenceChangeListener(this);
        mtuEdit.setOnPreferenceChangeListener(this);
        pduEdit.setOnPreferenceChangeListener(this);
    }

    /**
     * Runs after a new value is saved, for any key, so all three summaries are rebuilt whichever
     * one changed.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // summary更新
        initCiEditTextSummary();
        initMtuEditTextSummary();
        initPduEditTextSummary();
    }

    /**
     * Called before a new value is stored; returning false discards it and keeps the old text.
     * Non-numeric input becomes 0 through getValue, so it fails every range below.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // 更新Summary
        String key = preference.getKey();
        if (key.equals(getString(R.string.ths_setting_ci_key))) {
            int ci = getValue((String) newValue);
            // The accepted range 6..3200 is shown in the summary as 7.5ms..4000.0ms after the 1.25
            // factor.
            if (ci < 6 || ci > 3200) {
                ToastUtil.error(requireActivity(), R.string.ths_error_ci_out_range).show();
                return false;
            } else {
                // The preference still holds the old text at this point; onSharedPreferenceChanged
                // rewrites the summary once the new value is saved.
                initCiEditTextSummary();
            }
        } else if (key.equals(getString(R.string.ths_setting_mtu_key))) {
            int mtu = getValue((String) newValue);
            if (mtu < 23 || mtu > 512) {
                ToastUtil.error(requireActivity(), R.string.ths_error_mtu_out_range).show();
                return false;
            } else {
                initMtuEditTextSummary();
            }
        } else if (key.equals(getString(R.string.ths_setting_pdu_key))) {
            int pdu = getValue((String) newValue);
            if (pdu < 27 || pdu > 251) {
                ToastUtil.error(requireActivity(), R.string.ths_error_pdu_out_range).show();
                return false;
            } else {
                initPduEditTextSummary();
            }
        }
        // Keys other than the three fall through and are accepted unchanged.
        return true;
    }

    @Override
    public void onResume() {
        // Summaries are filled before the listener is registered, so the screen is current on
        // return even if values changed while paused.
        super.onResume();
        initCiEditTextSummary();
        initMtuEditTextSummary();
        initPduEditTextSummary();
        // Set up a listener whenever a key changes
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        // Unregister the listener whenever a key changes
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * An empty stored text shows the input prompt. Otherwise the integer is multiplied by 1.25, so
     * "80" shows as 100.0ms and non-numeric text shows as 0.0ms.
     */
    private void initCiEditTextSummary() {
        if (ciEdit.getText().equals("")) {
            ciEdit.setSummary(R.string.ths_click_input);
        } else {
            ciEdit.setSummary(getValue(ciEdit.getText()) * 1.25 + "ms");
        }
    }

    /**
     * Shows the stored text unparsed, or the input prompt when it is empty; initPduEditTextSummary
     * does the same for the PDU field.
     */
    private void initMtuEditTextSummary() {
        if (mtuEdit.getText().equals("")) {
            mtuEdit.setSummary(R.string.ths_click_input);
        } else {
            mtuEdit.setSummary(mtuEdit.getText());
        }
    }

    private void initPduEditTextSummary() {
        if (pduEdit.getText().equals("")) {
            pduEdit.setSummary(R.string.ths_click_input);
        } else {
            pduEdit.setSummary(pduEdit.getText());
        }
    }

    /**
     * Any parse failure, including null, empty text or a value outside int range, yields 0 instead
     * of throwing.
     */
    private int getValue(String val) {
        try {
            return Integer.parseInt(val);
        } catch (Exception e) {
            return 0;
        }
    }
}
