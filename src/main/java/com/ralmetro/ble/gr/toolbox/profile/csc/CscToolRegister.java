/*
 * Describes the CSC profile tool: the icon and title resources shown for it, and CSCActivity as
 * its activity class.
 */
package com.ralmetro.ble.gr.toolbox.profile.csc;

import com.ralmetro.ble.gr.toolbox.toolinterface.IProfileTool;

public class CscToolRegister implements IProfileTool {
	@Override
	public int getIconResId() {
		return R.mipmap.cscs;
	}

	@Override
	public int getNameResId() {
		return R.string.csc_feature_title;
	}

	@Override
	public Class getActivityClass() {
		return CSCActivity.class;
	}
}
