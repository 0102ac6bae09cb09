/*
 * Describes the throughput tool through IAppTool by giving its icon, its title string and
 * ThroughputActivity as its activity class.
 */
package com.ralmetro.ble.gr.toolbox.app.ths;

import com.ralmetro.ble.gr.toolbox.toolinterface.IAppTool;

public class ThsToolRegister  implements IAppTool {
    @Override
    public int getIconResId() {
        return R.mipmap.ic_throughput;
    }

    @Override
    public int getNameResId() {
        return R.string.ths_title;
    }

    @Override
    public Class getActivityClass() {
        return ThroughputActivity.class;
    }
}
