/*
 * Plugs the RSC settings fragment into the shared settings activity base, which shows it as
 * content; each call builds a new fragment.
 */
package com.ralmetro.ble.gr.toolbox.profile.rsc.settings;

import android.app.Fragment;

import com.ralmetro.ble.gr.toolbox.common.base.AbsSettingsActivity;

public class SettingsActivity extends AbsSettingsActivity {

    /**
     * Supplies the settings fragment shown as this activity's content.
     */
    @Override
    protected Fragment onCreateContentFragment() {
        return new SettingsFragment();
    }

}
