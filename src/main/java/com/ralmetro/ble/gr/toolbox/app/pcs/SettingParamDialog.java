/*
 * Shows a busy dialog while a PCS setting is applied. The dialog inflates its own layout and hands
 * the base TaskBusyDialog its views, colours, texts and width. The base class then shows progress
 * and the task result. Only a timeout result gets its own message here.
 */
package com.ralmetro.ble.gr.toolbox.app.pcs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmetro.ble.gr.toolbox.common.util.AppUtils;
import com.ralmetro.ble.libcomx.task.ITaskResult;
import com.ralmetro.ble.libcomx.task.Task;
import com.ralmetro.ble.libuihelper.dialog.TaskBusyDialog;

public class SettingParamDialog extends TaskBusyDialog {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // init data
        root = inflater.inflate(R.layout.pcs_dlg_setting_param, container, false);
        progressBar = root.findViewById(R.id.pcs_progress_bar);
        titleTv = root.findViewById(R.id.pcs_title_tv);
        tipTv = root.findViewById(R.id.pcs_result_tv);
        // The layout's OK button serves as the base class's cancel button, and this dialog handles
        // its click.
        cancelBtn = root.findViewById(R.id.pcs_ok_btn);
        cancelBtn.setOnClickListener(this);

        textColorSuccess = AppUtils.getThemeAccentColor(requireContext());
        textColorNormal = 0;
        textSuccess = R.string.pcs_apply_done;
        textWait = R.string.pcs_please_wait;
        windowWidthPercent = 0.9f;

        // Runs only after every view and text above has been assigned, so the reset works on this
        // layout's views and strings.
        onResetUI();

        return root;
    }

    @Override
    protected void onShowResult(ITaskResult result) {
        // Base handling runs first, so a timeout replaces whatever tip text it set.
        super.onShowResult(result);

        // A null result, or any code other than a timeout, keeps the tip text the base class set.
        if (result != null && result.getCode() == Task.CODE_TIMEOUT) {
            tipTv.setText(R.string.pcs_set_time_out);
        }
    }
}
