/*
 * Drives a relay through its control-point service. Each request method writes a one-byte command
 * to the write characteristic, and replies arrive as indications on a response characteristic,
 * which onEvent turns into link-state and location-ready events. bindTo has to run first. Until it
 * has found the characteristics, and whenever the remote device is not connected, isUnready makes
 * every request return without sending. Listeners subscribe through the evt accessors.
 */
package com.ralmetro.ble.gr.toolbox.app.relay;

import android.util.Log;

import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattService;
import com.ralmetro.ble.libble.v2.gb.gatt.profile.GBGattProfile;
import com.ralmetro.ble.libcomx.event.Event;
import com.ralmetro.ble.libcomx.event.IEventListener;

import java.util.UUID;

public class RelayProfile implements GBGattProfile, IEventListener {

    private static final String TAG = "RelayManager";

    /**
     * Package-private so that RelayFragment can use it as its service filter.
     */
    static final UUID CONTROL_POINT_SERVICE = UUID.fromString("A6ED0601-D344-460A-8075-B9E8EC90D71B");
    private static final UUID CONTROL_POINT_CHARACTERISTIC = UUID.fromString("A6ED0602-D344-460A-8075-B9E8EC90D71B");
    private static final UUID CONTROL_POINT_RESP_CHARACTERISTIC = UUID.fromString("A6ED0603-D344-460A-8075-B9E8EC90D71B");

    /**
     * Ids given to the Event objects below; listeners compare them with the event argument of
     * onEvent.
     */
    public static final int EVT_HRS_CONNECTED = 435;
    public static final int EVT_HRS_LOCATION_READY = 436;
    public static final int EVT_RSC_CONNECTED = 437;
    public static final int EVT_RSC_LOCATION_READY = 438;

    /**
     * Command bytes written to cmdTx; in a reply, the second byte holds the command being
     * answered.
     */
    private static final int CMD_CONNECT_HRS = 0x01;
    private static final int CMD_CONNECT_RSC = 0x02;
    private static final int CMD_GET_LOCATION_HRS = 0x03;
    private static final int CMD_GET_LOCATION_RSC = 0x04;
    private static final int CMD_ENABLE_NOTIFY_HRS = 0x05;
    private static final int CMD_DISABLE_NOTIFY_HRS = 0x06;
    private static final int CMD_ENABLE_NOTIFY_RSC = 0x07;
    private static final int CMD_DISABLE_NOTIFY_RSC = 0x08;
    private static final int CMD_INDICATE_CONNECT_STATE_HRS = 0x09;
    private static final int CMD_INDICATE_CONNECT_STATE_RSC = 0x0a;
    private static final int CMD_DISCONNECT_HRS = 0x0b;
    private static final int CMD_DISCONNECT_RSC = 0x0c;

    /**
     * Result byte at index 2 of a reply; any value other than SUCCESS is reported as false.
     */
    private static final int RET_CODE_SUCCESS = 0x01;
    private static final int RET_CODE_FAILED = 0x02;

    /**
     * cmdTx is written and cmdRx sends indications; both stay null until bindTo.
     */
    private GBGattCharacteristic cmdTx;
    private GBGattCharacteristic cmdRx;

    private Event<Boolean> eventHrsConnected = new Event<>(this,EVT_HRS_CONNECTED);
    private Event<Void> eventHrsLocationReady = new Event<>(this,EVT_HRS_LOCATION_READY);
    private Event<Boolean> eventRscConnected = new Event<>(this,EVT_RSC_CONNECTED);
    private Event<Void> eventRscLocationReady = new Event<>(this,EVT_RSC_LOCATION_READY);

    public Event<Boolean> evtHrsConnected() {
        return eventHrsConnected;
    }

    public Event<Void> evtHrsLocationReady() {
        return eventHrsLocationReady;
    }

    public Event<Boolean> evtRscConnected() {
        return eventRscConnected;
    }

    public Event<Void> evtRscLocationReady() {
        return eventRscLocationReady;
    }

    @Override
    public boolean bindTo(GBRemoteDevice remoteDevice) {
        if (remoteDevice == null) return false;
        // Unregisters from the previously bound response characteristic, so a rebind leaves this
        // profile listening only on the new one.
        if (cmdRx != null) {
            cmdRx.evtIndicate().remove(this);
        }


        // Returns true whenever the device is non-null, after subscribing to indications on the
        // new response characteristic.
        GBGattService service = remoteDevice.requireService(CONTROL_POINT_SERVICE,true);
        cmdTx = service.requireCharacteristic(CONTROL_POINT_CHARACTERISTIC,true,false,false);
        cmdRx = service.requireCharacteristic(CONTROL_POINT_RESP_CHARACTERISTIC,true,true,false);
        cmdRx.evtIndicate().register(this);

        return true;
    }

    /**
     * True when bindTo has not found the write characteristic yet, or when its device is not
     * connected.
     */
    public boolean isUnready() {
        return cmdTx == null || !cmdTx.getService().getRemoteDevice().isConnected();
    }

    public void sendControlPointValue(byte[] value) {
        if (isUnready()) return;
        // Written with a write request; the returned task is started with null arguments.
        cmdTx.writeByRequest(value).setName("CmdTx").start(null,null);
    }

    public void requestConnectHRS(boolean connect) {
        if (isUnready()) return;
        // For example, connect = false writes the single byte 0x0b (CMD_DISCONNECT_HRS).
        sendControlPointValue(new byte[]{(byte) (connect ? CMD_CONNECT_HRS : CMD_DISCONNECT_HRS)});
        Log.e(TAG, "requestConnectHRS() called with: connect = [" + connect + "]");
    }

    public void requestConnectRSC(boolean connect) {
        if (isUnready()) return;
        sendControlPointValue(new byte[]{(byte) (connect ? CMD_CONNECT_RSC : CMD_DISCONNECT_RSC)});
        Log.e(TAG, "requestConnectRSC() called with: connect = [" + connect + "]");
    }

    public void requestEnableNotifyHRS(boolean enable) {
        if (isUnready()) return;
        sendControlPointValue(new byte[]{(byte) (enable ? CMD_ENABLE_NOTIFY_HRS : CMD_DISABLE_NOTIFY_HRS)});
        Log.e(TAG, "requestEnableNotifyHRS() called with: enable = [" + enable + "]");
    }

    public void requestEnableNotifyRSC(boolean enable) {
        if (isUnready()) return;
        sendControlPointValue(new byte[]{(byte) (enable ? CMD_ENABLE_NOTIFY_RSC : CMD_DISABLE_NOTIFY_RSC)});
        Log.e(TAG, "requestEnableNotifyRSC() called with: enable = [" + enable + "]");
    }

    public void requestLocationOfHRS() {
        if (isUnready()) return;
        sendControlPointValue(new byte[] {CMD_GET_LOCATION_HRS});
        Log.e(TAG, "requestLocationOfHRS() called");
    }

    public void requestLocationOfRSC() {
        if (isUnready()) return;
        sendControlPointValue(new byte[] {CMD_GET_LOCATION_RSC});
        Log.e(TAG, "requestLocationOfRSC() called");
    }

    @Override
    public void onEvent(Object eventSrc, int event, Object data) {
        // indication received on the response characteristic
        if (eventSrc == cmdRx && event == GBGattCharacteristic.EVT_INDICATE) {
            byte[] response = (byte[]) data;
            // Only replies whose first byte is 0xff are decoded, and their second byte picks the
            // event; command bytes that are not listed are ignored.
            if ((response[0] & 0xff) == 0xff) {
                switch (response[1] & 0xff) {
                    case CMD_CONNECT_HRS:
                    // A reply to a connect request and an unrequested link-state indication both
                    // update the same HRS link event.
                    case CMD_INDICATE_CONNECT_STATE_HRS:
                        // [0xFF, 0x01, Result]
                        eventHrsConnected.postEvent(response[2] == RET_CODE_SUCCESS);
                        break;
                    case CMD_GET_LOCATION_HRS:
                        // A location event is posted only on success; a failed result posts
                        // nothing.
                        if (response[2] == RET_CODE_SUCCESS) eventHrsLocationReady.postEvent(null);
                        break;
                    case CMD_GET_LOCATION_RSC:
                        if (response[2] == RET_CODE_SUCCESS) eventRscLocationReady.postEvent(null);
                        break;
                    case CMD_CONNECT_RSC:
                    case CMD_INDICATE_CONNECT_STATE_RSC:
                        // [0xFF, 0x02, Result]
                        eventRscConnected.postEvent(response[2] == RET_CODE_SUCCESS);
                        break;
                }
            }
        }
    }
}
