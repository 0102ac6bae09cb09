/*
 * Describes the heart rate tool through IProfileTool: its icon, its name string and HRSActivity as
 * the activity to launch.
 */
package com.ralmetro.ble.gr.toolbox.profile.hrs;

import com.ralmetro.ble.gr.toolbox.toolinterface.IProfileTool;

public class HrsToolRegister implements IProfileTool {
    @Override
    public int getIconResId() {
        return R.mipmap.ic_hrs;
    }

    @Override
    public int getNameResId() {
        return R.string.profile_hrs_name;
    }

    @Override
    public Class getActivityClass() {
        return HRSActivity.class;
    }
}
