/*
 * Supplies the THS settings screen by handing the base settings activity a new SettingsFragment as
 * its content.
 */
package com.ralmetro.ble.gr.toolbox.app.ths.settings;

import androidx.fragment.app.Fragment;

import com.ralmetro.ble.gr.toolbox.common.base.AbsSettingsActivity;

public class SettingsActivity extends AbsSettingsActivity {
    @Override
    protected Fragment onCreateContentFragment() {
        return new SettingsFragment();
    }
}
