/*
 * Firmware log screen built on AbstractBleFragment, configured with the log service UUID as its
 * filter and a fixed toolbar title. onBindTo obtains FwLogProfile, subscribes to its updates and
 * appends setup steps to the base class's setup queue. The Read, Delete and Save controls start
 * profile tasks in a one-shot TaskBusyDialog, and profile update events refill the text box from
 * logString. A file chosen through FileSelectorHolder has its output stream passed to the
 * profile's export task.
 */
package com.ralmetro.ble.gr.toolbox.app.fwlog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralmetro.ble.gr.toolbox.common.base.AbstractBleFragment;
import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;
import com.ralmetro.ble.libble.center.BleItem;
import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;
import com.ralmetro.ble.libcomx.event.EventDisposer;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.logger.Logger;
import com.ralmetro.ble.libcomx.task.Task;
import com.ralmetro.ble.libcomx.task.TaskQueue;
import com.ralmetro.ble.libuihelper.dialog.TaskBusyDialog;
import com.ralmetro.ble.libuihelper.input.DebouncedClickListener;
import com.ralmetro.ble.libuihelper.sublayout.FileSelectorHolder;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FwLogFragment extends AbstractBleFragment implements View.OnClickListener, IEventListener<Object> {
    private LinearLayout deleteLL;
    private LinearLayout saveLL;
    private LinearLayout readLL;
    private EditText logEd;

    /**
     * Reassigned on every bind and null before the first one.
     */
    private FwLogProfile logProfile;
    private final FileSelectorHolder fileHolder = new FileSelectorHolder();


    public FwLogFragment() {
        // These are set in the constructor, so the base fragment already has its service filter
        // and title when it is attached.
        fragmentConfig.filterUUID = FwLogProfile.UUID_SERVICE;
        fragmentConfig.toolBarTitle = R.string.fwlog_title;
    }

    @Override
    protected void onBindTo(BleItem device, TaskQueue setupQueue, EventDisposer deviceDisposer) {
        GBRemoteDevice gatt = device.getGatt();
        // Built on every bind, but queued only when the link is down or the MTU is not 247.
        Task mtuTask = new TaskQueue()
                .addTask(gatt.setMtu(247))
                .setName("TryExchangeMtu");

        // Obtain profile
        logProfile = device.requireProfile(FwLogProfile.class);
        // onEvent touches the EditText, so events are delivered on the UI executor.
        logProfile.evtUpdate
                .subEvent(this)
                .setExecutor(UiExecutor.getDefault())
                .setDisposer(deviceDisposer)
                .register(this);

        // With the link down, only the MTU exchange is queued here. With the link up, the missing
        // steps (MTU, command notifications, data notifications) are grouped into one nested queue
        // named with the finding-service string. That queue stops at its first failing step.
        if (!gatt.isConnected()) {
            setupQueue.addTask(mtuTask);
        } else {
            TaskQueue discQueue = new TaskQueue();
            discQueue.setAbortOnException(true)
                    .setName(getString(R.string.common_finding_service));
            if (gatt.getMtu() != 247) discQueue.addTask(mtuTask);
            if (!logProfile.getCmd().isNotifyEnabled()) discQueue.addTask(logProfile.getCmd().setEnableNotify(true));
            if (!logProfile.getDat().isNotifyEnabled()) discQueue.addTask(logProfile.getDat().setEnableNotify(true));
            setupQueue.addTask(discQueue);
        }

        // logEd is null if binding happens before the content view exists; otherwise text from the
        // previously bound device is cleared.
        if (logEd != null) logEd.setText(null);
    }

    @Override
    protected void onCreateContentView(LayoutInflater inflater,
                                       View root,
                                       FrameLayout contentContainer,
                                       Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fwlog_fragment_main, contentContainer, false);

        logEd = findViewById(R.id.fwlog_log_ed);
        deleteLL = findViewById(R.id.fwlog_delete_ll);
        saveLL = findViewById(R.id.fwlog_save_ll);
        readLL = findViewById(R.id.fwlog_read_ll);

        // One debounced listener serves all three controls and forwards to onClick.
        DebouncedClickListener clickListener = new DebouncedClickListener(this);
        clickListener.enableUseDisableStates(null, deleteLL, saveLL, readLL);
        deleteLL.setOnClickListener(clickListener);
        saveLL.setOnClickListener(clickListener);
        readLL.setOnClickListener(clickListener);

        // Register FileSelectorHolder
        fileHolder.setHost(this)
                .setWriteFile(true)
                .evtSelected()
                .register(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Hide the connect button while the device is connected
        if (getTargetDevice() != null && getTargetDevice().getGatt().isConnected()) {
            // Uses INVISIBLE, which keeps the button's space, and only when the device is already
            // connected at start.
            View v = findViewById(com.ralmetro.ble.gr.toolbox.common.R.id.profile_connect_button);
            if (v != null) v.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == deleteLL) {
            if (!isReady()) {
                ToastUtil.info(v.getContext(), R.string.common_please_connect_device).show();
                return;
            }
            // The box is emptied first, so after deletion it shows only what later profile updates
            // report.
            logEd.setText(null);
            Task deleteTask = logProfile.clearLog()
                    .setName(v.getContext().getString(R.string.libuihelper_delete));
            startTask(deleteTask);
        } else if (v == saveLL) {
            // Saving exports the profile's buffer but is gated on the text box: empty text shows a
            // toast and opens no picker.
            if (logEd.getText().length() > 0) {
                String address = getTargetAddress();
                if (address != null) {
                    // Example: AA:BB:CC:DD:EE:FF at 14:03:09 yields AABBCCDDEEFF.140309.log.
                    address = address.replace(":","");
                    String timeStr = new SimpleDateFormat("HHmmss", Locale.US).format(new Date());
                    fileHolder.setDefaultName(address + "." + timeStr + ".log");
                } else {
                    // Without an address, the default name is Logger.DATE_FORMAT_LOG_FILE applied
                    // to now, plus ".log".
                    fileHolder.setDefaultName(Logger.DATE_FORMAT_LOG_FILE.format(new Date()) + ".log");
                }

                fileHolder.show();
            } else {
                Context context = getContext();
                if (context != null) ToastUtil.info(context, R.string.fwlog_empty_log).show();
            }
        } else if (v == readLL) {
            if (!isReady()) {
                ToastUtil.info(v.getContext(), R.string.common_please_connect_device).show();
                return;
            }
            logEd.setText(null);
            Task readTask = logProfile.readLog()
                    .setName(v.getContext().getString(R.string.fwlog_read));
            // Read uses the same dialog setup as Delete and Save.
            startTask(readTask);
        }
    }

    private void startTask(Task task) {
        // A fresh one-shot dialog is bound to each task, with progress shown and no delay. Auto
        // dismiss is off, so it stays open after the task ends.
        new TaskBusyDialog()
                .setHost(this)
                .setTitle(task.getName())
                .setOneshot()
                .bind(task)
                .setShowProgress(true)
                .setDelay(0)
                .setAutoDismiss(false)
                .startTask();
    }

    @Override
    public void onEvent(Object sender, int what, Object param) {
        if (sender == logProfile) {
            // Each update replaces the whole text and puts the cursor at length minus one; for
            // example, 50 characters put it at index 49.
            logEd.setText(logProfile.logString);

            if (logEd.getText().length() > 0) {
                logEd.setSelection(logEd.getText().length() - 1);
            }
        } else if (sender == fileHolder) {
            // param is unboxed as the picker's success flag. A cancel or a null stream starts
            // nothing.
            boolean success = (boolean) param;
            if (success) {
                OutputStream outputStream = fileHolder.openOutputStream(false);
                if (outputStream != null) {
                    Task exportLog = logProfile.exportLog(outputStream)
                            .setName(getString(R.string.libuihelper_save));

                    startTask(exportLog);
                }
            }
        }
    }
}
