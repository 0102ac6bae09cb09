/*
 * Implements IAppTool for this tool, returning its icon and name resources and PPKActivity as the
 * activity class.
 */
package com.ralmetro.ble.gr.toolbox.app.ppk;

import com.ralmetro.ble.gr.toolbox.toolinterface.IAppTool;

public class PpkToolRegister implements IAppTool {

    @Override
    public int getIconResId() {
        return R.mipmap.ic_ppk;
    }

    @Override
    public int getNameResId() {
        return R.string.app_ppk_name;
    }

    @Override
    public Class getActivityClass() {
        return PPKActivity.class;
    }
}
