/*
 * Registers the fast DFU tool with its icon, its name string and FastDfuActivity as the screen to
 * open.
 */
package com.ralmetro.ble.gr.toolbox.app.fastdfu;

import com.ralmetro.ble.gr.toolbox.toolinterface.IAppTool;

public class FastDfuToolRegister implements IAppTool {

	@Override
	public int getIconResId() {
		return com.ralmetro.ble.gr.toolbox.app.dfu.R.mipmap.ic_dfu;
	}

	@Override
	public int getNameResId() {
		return R.string.app_fast_dfu_name;
	}

	@Override
	public Class getActivityClass() {
		return FastDfuActivity.class;
	}
}
