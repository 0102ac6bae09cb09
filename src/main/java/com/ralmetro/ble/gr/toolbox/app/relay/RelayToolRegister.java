/*
 * Describes the relay tool through IAppTool by giving its icon, its name string and the activity
 * class that opens it.
 */
package com.ralmetro.ble.gr.toolbox.app.relay;

import com.ralmetro.ble.gr.toolbox.toolinterface.IAppTool;

public class RelayToolRegister implements IAppTool {
    @Override
    public int getIconResId() {
        return R.drawable.ic_relay;
    }

    @Override
    public int getNameResId() {
        return R.string.app_relay_name;
    }

    @Override
    public Class getActivityClass() {
        return RelayActivity.class;
    }
}
