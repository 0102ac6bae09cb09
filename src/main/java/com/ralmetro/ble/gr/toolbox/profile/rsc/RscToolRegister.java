/*
 * Registers the running speed and cadence tool by supplying its icon, its title string and
 * RSCActivity as the screen to open.
 */
package com.ralmetro.ble.gr.toolbox.profile.rsc;

import com.ralmetro.ble.gr.toolbox.toolinterface.IProfileTool;

public class RscToolRegister implements IProfileTool {

    @Override
    public int getIconResId() {
        return R.mipmap.rscs;
    }

    @Override
    public int getNameResId() {
        return R.string.rsc_feature_title;
    }

    @Override
    public Class getActivityClass() {
        return RSCActivity.class;
    }
}
