/*
 * Lets the user write raw hex bytes to a GATT control point procedure. setGattCtrlPoint must be
 * called with the procedure before clicks do anything; it subscribes a shared handler to the
 * procedure's start and finished events on the UI executor. A click loads the edited bytes into
 * the procedure and starts it. The handler disables the Write button while the procedure runs and
 * toasts the outcome when it finishes.
 */
package com.ralmetro.ble.gr.toolbox.app.dfu.ext.config;

import android.view.View;
import android.view.ViewGroup;

import com.ralmetro.ble.gr.toolbox.app.dfu.R;
import com.ralmetro.ble.gr.toolbox.common.ui.ClickDebounceHelper;
import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;
import com.ralmetro.ble.libble.v2.gb.procedure.GBGattProcedureWrite;
import com.ralmetro.ble.libcomx.event.EventDisposer;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.task.ITaskResult;
import com.ralmetro.ble.libcomx.task.Task;
import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Rx;
import com.ralmetro.ble.libuihelper.sublayout.ValueEditorHolder;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

/**
 * Write bytes to CtrlPoint to send cmd to MCU.
 */
public class ConfigCtrlPoint extends AbsDfuConfigItem implements View.OnClickListener {
    private GBGattProcedureWrite gattCtrlPoint;

    /**
     * Collects the event subscriptions made in setGattCtrlPoint so they can be dropped together
     * when the procedure is replaced.
     */
    private EventDisposer eventDisposer = new EventDisposer();
    private IEventListener eventHandler = new IEventListener() {
        @Override
        public void onEvent(Object sender, int evtType, Object evtData) {
            if (evtType == Task.EVT_START) {
                writeHolder.actionBtn.setEnabled(false);
            } else if (evtType == Task.EVT_FINISHED) {
                // A finished task with a null error counts as success; otherwise the error's
                // message is toasted.
                ITaskResult result = (ITaskResult) evtData;
                writeHolder.actionBtn.setEnabled(true);
                if (result.getError() == null) {
                    ToastUtil.success(getContext(), "Write successfully.").show();
                } else {
                    ToastUtil.error(getContext(), result.getError().getMessage()).show();
                }
            }
        }
    };

    public void setGattCtrlPoint(GBGattProcedureWrite gattCtrlPoint) {
        // Passing the same procedure again does nothing, so the handler is not registered twice.
        if (this.gattCtrlPoint != gattCtrlPoint) {
            // Drops the subscriptions made for the previous procedure before subscribing to the
            // new one.
            eventDisposer.disposeAll(this);
            this.gattCtrlPoint = gattCtrlPoint;
            gattCtrlPoint.evtStart().subEvent(this).setDisposer(eventDisposer)
                    .setExecutor(UiExecutor.getDefault())
                    .register(eventHandler);
            gattCtrlPoint.evtFinished().subEvent(this).setDisposer(eventDisposer)
                    .setExecutor(UiExecutor.getDefault())
                    .register(eventHandler);
        }
    }

    private ValueEditorHolder writeHolder;

    @Override
    protected void onCreate(ViewGroup rootView) {
        setContentView(R.layout.dfu_cfg_ctrl_point);

        ClickDebounceHelper helper = new ClickDebounceHelper(this);

        writeHolder = new ValueEditorHolder()
                .attachView(findViewById(R.id.dfu_cfg_ctrl_point_write))
                .setCaption("Ctrl Point")
                .enableHexInput(20, true);
        writeHolder.actionBtn.setText("Write");
        writeHolder.valueEd.setText("444f4f47");
        writeHolder.actionBtn.setOnClickListener(helper);
    }

    @Override
    public void onClick(View v) {
        if (isUnready()) return;
        // If no procedure has been set, the click is ignored without a toast, after the readiness
        // check.
        if (gattCtrlPoint == null) return;

        if (v == writeHolder.actionBtn) {
            gattCtrlPoint.setValue(writeHolder.getByteValue());
            gattCtrlPoint.startProcedure();
        }
    }

    @Override
    protected void onRcvCmd(int cmdId, IFrameSdu4Rx rxSdu) {
        // Do Nothing.
    }

    @Override
    public String getName() {
        return "Write Ctrl Point";
    }
}
