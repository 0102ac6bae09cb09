/*
 * Shows an error message in a modal dialog with red, padded text and a single OK button, and does
 * nothing when no context is given.
 */
package com.ralmetro.ble.gr.toolbox.app.dfu.v3.util;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import com.ralmetro.ble.gr.toolbox.app.dfu.R;

public class ErrorInfoDialog {

	public static void show(Context ctx, String errMsg) {
		if (ctx == null) {
			return;
		}

		// Show the error message with red text
		TextView tv = new TextView(ctx);
		tv.setText(errMsg);
		tv.setTextColor(0xFFFF0000);
		tv.setTextSize(16);
		// Padding is given in density-independent units: at density 2.0 the horizontal padding is
		// 48 px and the vertical padding is half that, 24 px.
		int dp24 = (int) (24 * ctx.getResources().getDisplayMetrics().density);
		int dp12 = dp24 / 2;
		tv.setPadding(dp24, dp12, dp24, dp12);

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(R.string.dfu_title_error);
		builder.setView(tv);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
	}
}
