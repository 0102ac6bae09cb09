/*
 * Describes the PCS tool to the toolbox: its icon, its title string resource and PCSActivity as
 * its activity class.
 */
package com.ralmetro.ble.gr.toolbox.app.pcs;

import com.ralmetro.ble.gr.toolbox.toolinterface.IAppTool;

public class PcsToolRegister implements IAppTool {
    @Override
    public int getIconResId() {
        return R.mipmap.ic_pcs;
    }

    @Override
    public int getNameResId() {
        return R.string.pcs_title;
    }

    @Override
    public Class getActivityClass() {
        return PCSActivity.class;
    }
}
