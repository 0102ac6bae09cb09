/*
 * Mirrors one BLE device's GATT connection state onto an optional status TextView and an optional
 * connect button. setTargetDevice unsubscribes from the previous device, subscribes to the new
 * one's state-change event on the UI executor, and applies the current state at once. After that,
 * onEvent forwards later changes from that device into updateConnectionState. Views set after the
 * target only update on the next state change.
 */
package com.ralmetro.ble.libuihelper.ble;

import android.view.View;
import android.widget.TextView;

import com.ralmetro.ble.libble.center.BleItem;
import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libuihelper.R;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

public class ConnectionStateHelper implements IEventListener<Integer> {
    private BleItem targetDevice;

    private TextView stateTv;
    private View connectBtn;
    private boolean useDisable = false;
    private boolean toggleBtnText = true;


    public void setTargetDevice(BleItem targetDevice) {
        // if exist old target device
        if (this.targetDevice != null) {
            // Removing this listener from the old device first stops its late state changes from
            // reaching the views after a switch.
            this.targetDevice.getGatt().evtStateChanged().clear(this);
        }

        this.targetDevice = targetDevice;
        if (targetDevice != null) {
            // Events arrive on the UI executor because updateConnectionState touches views
            // directly.
            this.targetDevice.getGatt().evtStateChanged().subEvent(this).setExecutor(UiExecutor.getDefault()).register2(this);

            // Applies the current state immediately, so an already connected device is shown
            // without waiting for an event.
            updateConnectionState(targetDevice.getGatt().getState());
        }
    }

    public BleItem getTargetDevice() {
        return targetDevice;
    }

    public void setStateTv(TextView stateTv) {
        this.stateTv = stateTv;
    }

    public void setConnectBtn(View view) {
        // By default the button is relabelled and is disabled while connecting.
        this.setConnectBtn(view, true, true);
    }

    public void setConnectBtn(View view, boolean toggleBtnText, boolean useDisable) {
        this.connectBtn = view;
        this.toggleBtnText = toggleBtnText;
        this.useDisable = useDisable;
    }

    @Override
    public void onEvent(Object src, int id, Integer data) {
        // 106: GATT connection state changed
        if (id == GBRemoteDevice.EVT_STATE_CHANGED) {
            // Events from a previously targeted gatt, or any event after the target was set to
            // null, are ignored.
            if (targetDevice != null && src == targetDevice.getGatt()) {
                updateConnectionState(data);
            }
        }
    }

    private void updateConnectionState(int state) {
        // Update TextView for connection states.
        if (stateTv != null) {
            switch (state) {
                case GBRemoteDevice.STATE_CONNECTING:
                    stateTv.setText(R.string.libuihelper_connecting);
                    break;
                case GBRemoteDevice.STATE_CONNECTED:
                    stateTv.setText(R.string.libuihelper_connected);
                    break;
                case GBRemoteDevice.STATE_DISCONNECTING:
                    stateTv.setText(R.string.libuihelper_disconnecting);
                    break;
                case GBRemoteDevice.STATE_DISCONNECTED:
                    stateTv.setText(R.string.libuihelper_disconnected);
                    break;
                default:
                    // Don't change anything
                    break;
            }
        }

        // Enable/Disable and update text for connect button.
        if (connectBtn != null) {
            // The button is disabled only while connecting and is re-enabled on connected or
            // disconnected. Disconnecting leaves it untouched. With toggling on, a connected
            // device shows the disconnect label and a disconnected one shows connect.
            switch (state) {
                case GBRemoteDevice.STATE_CONNECTING: // connecting
                    if (useDisable)
                        connectBtn.setEnabled(false);
                    break;
                case GBRemoteDevice.STATE_CONNECTED: // connected
                case GBRemoteDevice.STATE_DISCONNECTED: // disconnected
                    if (useDisable)
                        connectBtn.setEnabled(true);
                    // Only TextView buttons, such as a Button, get relabelled; a plain View only
                    // has its enabled state changed.
                    if (toggleBtnText && connectBtn instanceof TextView) {
                        if (state == GBRemoteDevice.STATE_CONNECTED) {
                            ((TextView) connectBtn).setText(R.string.libuihelper_disconnect);
                        } else {
                            ((TextView) connectBtn).setText(R.string.libuihelper_connect);
                        }
                    }
                    break;
                case GBRemoteDevice.STATE_DISCONNECTING: // disconnecting
                default:
                    // Don't change anything
                    break;
            }
        }
    }

}
