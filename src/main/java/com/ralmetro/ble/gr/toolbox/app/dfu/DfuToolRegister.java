/*
 * Registers the DFU tool as an IAppTool by supplying its icon, its display name and DfuActivity as
 * the screen to open.
 */
package com.ralmetro.ble.gr.toolbox.app.dfu;

import com.ralmetro.ble.gr.toolbox.toolinterface.IAppTool;

public class DfuToolRegister implements IAppTool
{

    @Override
    public int getIconResId() {
        return R.mipmap.ic_dfu;
    }

    @Override
    public int getNameResId() {
        return R.string.app_dfu_name;
    }

    @Override
    public Class getActivityClass() {
        return DfuActivity.class;
    }
}
