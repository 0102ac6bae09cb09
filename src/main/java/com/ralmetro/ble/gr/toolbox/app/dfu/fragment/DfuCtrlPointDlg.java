/*
 * Modal dialog that writes raw hex bytes to the DFU control-point characteristic with a GATT write
 * command. OK starts one write and stays disabled until that write reports completion. Cancel
 * aborts a running write, or closes the dialog when none is running. A successful write closes the
 * dialog, and a failed one keeps it open so the user can retry.
 */
package com.ralmetro.ble.gr.toolbox.app.dfu.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.ralmetro.ble.gr.toolbox.app.dfu.R;
import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libble.v2.gb.procedure.GBGattProcedureWrite;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.task.ITaskResult;
import com.ralmetro.ble.libcomx.task.Task;
import com.ralmetro.ble.libcomx.task.TaskError;
import com.ralmetro.ble.libuihelper.input.DebouncedClickListener;
import com.ralmetro.ble.libuihelper.sublayout.ValueEditorHolder;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

public class DfuCtrlPointDlg implements View.OnClickListener, IEventListener<Object> {

    private final ValueEditorHolder dataHolder = new ValueEditorHolder();
    final View okBtn;
    final View cancelBtn;
    final GBGattCharacteristic ctrlPointChr;
    /**
     * The write in progress, or null when none is running; onEvent reacts only to this sender.
     */
    GBGattProcedureWrite chrWrite;
    final AlertDialog dialog;

    public DfuCtrlPointDlg(LayoutInflater inflater, GBGattCharacteristic ctrlPointChr) {
        this.ctrlPointChr = ctrlPointChr;

        Context context = inflater.getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View rootView = inflater.inflate(R.layout.dfu_dlg_write_ctrl_point, null, false);
        okBtn = rootView.findViewById(R.id.dfu_ok_btn);
        cancelBtn = rootView.findViewById(R.id.dfu_cancel_btn);
        DebouncedClickListener listener = new DebouncedClickListener(this);
        okBtn.setOnClickListener(listener);
        cancelBtn.setOnClickListener(listener);

        // Input is limited to MTU − 3 bytes, the room a single ATT write has after its 3-byte
        // header; at an MTU of 247 that is 244 bytes.
        dataHolder.attachView(rootView.findViewById(R.id.dfu_data_ed)).enableHexInput(ctrlPointChr.getService().getRemoteDevice().getMtu() - 3, false);

        dialog = builder.setView(rootView)
                .setCancelable(false)
                .create();

    }

    @Override
    public void onClick(View v) {
        if (v == okBtn) {
            byte[] data = dataHolder.getByteValue();
            // Empty input does nothing, and no write is started.
            if (data.length > 0) {
                GBGattProcedureWrite operation = ctrlPointChr.writeByCommand(data, false);
                // Completion is delivered on the UI executor, because onEvent touches views.
                operation.evtFinished().setExecutor(UiExecutor.getDefault()).register(this);
                chrWrite = operation;
                // Disabled before the procedure starts, so a second OK press cannot start an
                // overlapping write.
                okBtn.setEnabled(false);
                operation.startProcedure();
            }
        } else {
            if (chrWrite != null && chrWrite.isStarted()) {
                chrWrite.abort();
            } else {
                dialog.dismiss();
            }
        }
    }

    @Override
    public void onEvent(Object sender, int event, Object data) {
        if (sender == chrWrite && event == Task.EVT_FINISHED) {
            chrWrite = null;
            okBtn.setEnabled(true);
            TaskError error = ((ITaskResult) data).getError();
            // On failure the dialog stays open with OK re-enabled and the error shown; on success
            // it closes.
            if (error != null) {
                ToastUtil.error(okBtn.getContext(), "Error: " + error.getRawMessage()).show();
            } else {
                dialog.dismiss();
                ToastUtil.success(okBtn.getContext(), R.string.libuihelper_success).show();
            }
        }
    }

    public DfuCtrlPointDlg show() {
        dialog.show();
        return this;
    }
}
