/*
 * Registers the health thermometer tool by supplying its launcher icon, its title string and
 * HTSActivity as the screen to open.
 */
package com.ralmetro.ble.gr.toolbox.profile.hts;

import com.ralmetro.ble.gr.toolbox.toolinterface.IProfileTool;

public class HtsToolRegister implements IProfileTool {

    @Override
    public int getIconResId() {
        return R.mipmap.ic_thermometer_lanucher;
    }

    @Override
    public int getNameResId() {
        return R.string.hts_feature_title;
    }

    @Override
    public Class getActivityClass() {
        return HTSActivity.class;
    }
}
