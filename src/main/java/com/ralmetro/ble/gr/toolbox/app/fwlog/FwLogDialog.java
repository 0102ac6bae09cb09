/*
 * Firmware log panel for one BLE device. When the device changes, onDeviceChanged binds
 * FwLogProfile, subscribes to its updates and starts an init queue that either connects from
 * scratch or completes missing setup on a live link. The Read, Delete and Save buttons each start
 * a profile task inside a one-shot TaskBusyDialog, and isReady gates Read and Delete on the link
 * state and the init queue's outcome. Profile update events refill the text box from logString. A
 * file picked through FileSelectorHolder has its output stream handed to the profile's export
 * task.
 */
package com.ralmetro.ble.gr.toolbox.app.fwlog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;
import com.ralmetro.ble.libble.center.BleItem;
import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.logger.Logger;
import com.ralmetro.ble.libcomx.task.Task;
import com.ralmetro.ble.libcomx.task.TaskQueue;
import com.ralmetro.ble.libuihelper.ble.blecenter.BaseBleDeviceFragment;
import com.ralmetro.ble.libuihelper.dialog.TaskBusyDialog;
import com.ralmetro.ble.libuihelper.input.DebouncedClickListener;
import com.ralmetro.ble.libuihelper.sublayout.FileSelectorHolder;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FwLogDialog extends BaseBleDeviceFragment implements View.OnClickListener, IEventListener<Object> {
    private Button deleteBtn;
    private Button saveBtn;
    private Button readBtn;
    private EditText logEd;

    /**
     * Stays null until the first non-null device arrives, and is replaced on every later device
     * change.
     */
    private FwLogProfile logProfile;
    private final FileSelectorHolder fileHolder = new FileSelectorHolder();

    /**
     * A single queue is reused across device changes; isReady reads its error after it has run.
     */
    private final TaskQueue initQueue = new TaskQueue();

    @Override
    public void onDeviceChanged(BleItem device) {
        if (device == null) return;

        GBRemoteDevice gatt = device.getGatt();
        // Built on every call, but only queued when the MTU is not already 247 or the link has to
        // be established first.
        Task mtuTask = new TaskQueue()
                .addTask(gatt.setMtu(247))
                .setName("TryExchangeMtu");

        // Obtain profile
        logProfile = device.requireProfile(FwLogProfile.class);
        // onEvent writes to the EditText, so delivery goes through the UI executor. The
        // subscription's lifetime is tied to deviceEventDisposer.
        logProfile.evtUpdate
                .subEvent(this)
                .setExecutor(UiExecutor.getDefault())
                .setDisposer(deviceEventDisposer)
                .register(this);

        // Clearing first keeps tasks from an earlier device out of this run. With abort on
        // exception set, a failing step stops the steps after it.
        initQueue.clearTask();
        initQueue.setAbortOnException(true)
                .setName("INIT");

        // On a live link only the missing pieces are queued: the MTU if it is not 247, and
        // notifications on the command and data characteristics if they are off. The queue may be
        // empty and is still started. Otherwise it connects with gatt.connect(2), exchanges the
        // MTU and discovers services, in that order.
        if (gatt.isConnected()) {
            if (gatt.getMtu() != 247) initQueue.addTask(mtuTask);
            if (!logProfile.getCmd().isNotifyEnabled()) initQueue.addTask(logProfile.getCmd().setEnableNotify(true));
            if (!logProfile.getDat().isNotifyEnabled()) initQueue.addTask(logProfile.getDat().setEnableNotify(true));
        } else {
            initQueue.addTask(gatt.connect(2));
            initQueue.addTask(mtuTask);
            initQueue.addTask(gatt.discoverServices());
        }

        startTask(initQueue);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fwlog_dlg_main, container, false);

        logEd = view.findViewById(R.id.fwlog_log_ed);
        deleteBtn = view.findViewById(R.id.fwlog_delete_btn);
        saveBtn = view.findViewById(R.id.fwlog_save_btn);
        readBtn = view.findViewById(R.id.fwlog_read_btn);

        // All three buttons share one debounced listener that forwards to this class's onClick.
        DebouncedClickListener clickListener = new DebouncedClickListener(this);
        clickListener.enableUseDisableStates(null, deleteBtn, saveBtn, readBtn);
        deleteBtn.setOnClickListener(clickListener);
        saveBtn.setOnClickListener(clickListener);
        readBtn.setOnClickListener(clickListener);

        // Register FileSelectorHolder
        fileHolder.setHost(this)
                .setWriteFile(true)
                .evtSelected()
                .register(this);

        // Hide the connect button, header and bottom space
        {
            // Each view is hidden only if the inflated layout contains it, so the layout may omit
            // any of them.
            View v = view.findViewById(R.id.profile_connect_button);
            if (v != null) v.setVisibility(View.GONE);
        }

        {
            View v = view.findViewById(R.id.fwlog_header_ll);
            if (v != null) v.setVisibility(View.GONE);
        }

        {
            View v = view.findViewById(R.id.fwlog_bottom_space);
            if (v != null) v.setVisibility(View.GONE);
        }

        return view;
    }

    // Ready means GATT connected and either ready or initialized without error.
    protected boolean isReady() {
        // For example, a connected device whose init queue failed and whose GATT is not ready
        // gives false. A connected device with no init error gives true even before the GATT
        // reports ready.
        return targetDevice != null
                && targetDevice.getGatt().isConnected()
                && (targetDevice.getGatt().isReady() || initQueue.getError() == null);
    }

    @Override
    public void onClick(View v) {
        if (v == deleteBtn) {
            if (!isReady()) {
                ToastUtil.info(v.getContext(), R.string.common_please_connect_device).show();
                return;
            }
            // The box is emptied before the task starts, so afterwards it shows only what profile
            // updates deliver through onEvent.
            logEd.setText(null);
            Task deleteTask = logProfile.clearLog()
                    .setName(v.getContext().getString(R.string.libuihelper_delete));
            startTask(deleteTask);
        } else if (v == saveBtn) {
            // Saving exports the profile's buffer but is gated on the text box: empty text only
            // shows a toast and never opens the file picker.
            if (logEd.getText().length() > 0) {
                String address = getTargetAddress();
                if (address != null) {
                    // Example: address AA:BB:CC:DD:EE:FF at 14:03:09 gives the default name
                    // AABBCCDDEEFF.140309.log.
                    address = address.replace(":","");
                    String timeStr = new SimpleDateFormat("HHmmss", Locale.US).format(new Date());
                    fileHolder.setDefaultName(address + "." + timeStr + ".log");
                } else {
                    // Without a target address, the default name comes from
                    // Logger.DATE_FORMAT_LOG_FILE plus ".log".
                    fileHolder.setDefaultName(Logger.DATE_FORMAT_LOG_FILE.format(new Date()) + ".log");
                }

                fileHolder.show();
            } else {
                Context context = getContext();
                if (context != null) ToastUtil.info(context, R.string.fwlog_empty_log).show();
            }
        } else if (v == readBtn) {
            if (!isReady()) {
                ToastUtil.info(v.getContext(), R.string.common_please_connect_device).show();
                return;
            }
            logEd.setText(null);
            Task readTask = logProfile.readLog()
                    .setName(v.getContext().getString(R.string.fwlog_read));

            // Read runs without an abort button; Delete and Save go through the one-argument
            // overload, which shows it.
            startTask(readTask, false);
        }
    }

    private void startTask(Task task) {
        startTask(task,true);
    }

    private void startTask(Task task, boolean showAbort) {
        // Each call builds a fresh one-shot dialog bound to the task, with progress shown and no
        // delay. Auto dismiss is off, so the dialog stays after the task ends.
        new TaskBusyDialog()
                .setHost(FwLogDialog.this)
                .setTitle(task.getName())
                .setOneshot()
                .bind(task)
                .setShowProgress(true)
                .setDelay(0)
                .setShowAbort(showAbort)
                .setAutoDismiss(false)
                .startTask();
    }

    @Override
    public void onEvent(Object sender, int what, Object param) {
        if (sender == logProfile) {
            // The whole text is replaced on each update, and the cursor goes to length minus one;
            // for example, 120 characters put it at index 119.
            logEd.setText(logProfile.logString);

            if (logEd.getText().length() > 0) {
                logEd.setSelection(logEd.getText().length() - 1);
            }
        } else if (sender == fileHolder) {
            // param is unboxed as the picker's success flag. A cancelled pick or a null stream
            // starts no export and shows nothing.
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
