/*
 * Displays a device's log text in a dialog that stays live. It subscribes to the log
 * characteristic's read and notify events and to the device's state, then reads the stored log and
 * turns notifications on. Every event is delivered through the UI executor, so onEvent can update
 * the dialog directly. A read replaces the buffered text, each notification appends to it, and a
 * disconnect dismisses the dialog. Dismissal, by the user or by that disconnect, unsubscribes
 * everything and turns notifications back off while the link remains.
 */
package com.ralmetro.ble.gr.toolbox.main.device.connect;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ralmetro.ble.gr.toolbox.main.R;
import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

import java.nio.charset.StandardCharsets;

/**
 * Shows the device log: reads what the device holds, then appends each notified line while the
 * dialog is open.
 */
public class LnsDialog implements IEventListener<Object>, DialogInterface.OnDismissListener {
    private final GBRemoteDevice device;
    private final GBGattCharacteristic chrLog;
    /**
     * Holds the whole text shown; it grows with every notification while the dialog is open.
     */
    private final StringBuilder logText = new StringBuilder(1024);
    private AlertDialog dialog;

    /**
     * Binds a new LnsProfile on every construction, so chrLog is looked up from the device each
     * time the dialog opens.
     */
    private LnsDialog(GBRemoteDevice device) {
        this.device = device;
        LnsProfile profile = new LnsProfile();
        profile.bindTo(device);
        chrLog = profile.getLog();
    }

    public static void show(Context ctx, GBRemoteDevice device) {
        new LnsDialog(device).show(ctx);
    }

    private void show(Context ctx) {
        dialog = new AlertDialog.Builder(ctx)
                .setTitle(R.string.toolbox_menu_read_device_log)
                .setMessage(R.string.toolbox_lns_waiting)
                .setPositiveButton(R.string.common_sure, null)
                .setOnDismissListener(this)
                .show();
        UiExecutor uiExecutor = UiExecutor.getDefault();
        // All three subscriptions use this object as the key, which lets onDismiss remove them
        // with clearEventListener(this).
        chrLog.evtRead().subEvent(this).setExecutor(uiExecutor).register(this);
        chrLog.evtNotify().subEvent(this).setExecutor(uiExecutor).register(this);
        device.evtStateChanged().subEvent(this).setExecutor(uiExecutor).register(this);
        // The device runs one procedure at a time, so the read ends before notifications start.
        chrLog.read().startProcedure();
        chrLog.setEnableNotify(true).startProcedure();
    }

    @Override
    public void onEvent(Object src, int evtType, Object evtData) {
        // 33: the log read, 55: a new line notified, 106: state changed (0 disconnected)
        if (evtType == GBGattCharacteristic.EVT_READ) {
            // A read delivers the stored log from the start, so earlier text is dropped rather
            // than shown twice.
            logText.setLength(0);
        }
        if (evtType == GBGattCharacteristic.EVT_READ || evtType == GBGattCharacteristic.EVT_NOTIFY) {
            logText.append(new String((byte[]) evtData, StandardCharsets.UTF_8));
            dialog.setMessage(logText);
        } else if (evtType == GBRemoteDevice.EVT_STATE_CHANGED && (Integer) evtData == GBRemoteDevice.STATE_DISCONNECTED) {
            dialog.dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface d) {
        // Listeners go first, so no later event can reach a dismissed dialog.
        chrLog.clearEventListener(this);
        device.clearEventListener(this);
        // After a disconnect there is no link to write the notify setting to, so notifications are
        // only turned off while still connected.
        if (device.isConnected()) {
            chrLog.setEnableNotify(false).startProcedure();
        }
    }
}
