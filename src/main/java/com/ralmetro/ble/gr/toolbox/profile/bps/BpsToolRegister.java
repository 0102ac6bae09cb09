/*
 * Supplies the blood pressure tool's icon, its name string and BpsActivity as the screen this
 * IProfileTool entry opens.
 */
package com.ralmetro.ble.gr.toolbox.profile.bps;

import com.ralmetro.ble.gr.toolbox.toolinterface.IProfileTool;

public class BpsToolRegister implements IProfileTool {
    @Override
    public int getIconResId() {
        return R.mipmap.ic_bps;
    }

    @Override
    public int getNameResId() {
        return R.string.bps_feature_title;
    }

    @Override
    public Class getActivityClass() {
        return BpsActivity.class;
    }
}
