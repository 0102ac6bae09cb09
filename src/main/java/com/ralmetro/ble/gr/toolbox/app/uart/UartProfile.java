/*
 * Binds a GATT service with three characteristics on a remote device: datInput, datOutput and a
 * flow-control characteristic. Outgoing bytes go to datOutput through a BleTransceiver's buffered
 * frame sender. Notifications on the flow-control characteristic are republished as a Boolean
 * event. bindTo must succeed before sendDataToDevice is called, because bindTo creates the sender.
 */
package com.ralmetro.ble.gr.toolbox.app.uart;

import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattService;
import com.ralmetro.ble.libble.v2.gb.gatt.profile.GBGattProfile;
import com.ralmetro.ble.libble.v2.misc.BleTransceiver;
import com.ralmetro.ble.libcomx.event.Event;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.transceiver.IFrameSender;

import java.util.UUID;

public class UartProfile implements GBGattProfile, IEventListener {
    public static final int EVT_FLOW_CTRL = 0x349;

    private static final int MTU_SEND_SIZE = 247;
    public static final UUID UART_SERVICE_UUID = BleUuid.from("a6ed0201-d344-460a-8075-b9e8ec90d71b");

    private static final UUID UART_TX_CHARACTERISTIC_UUID = BleUuid.from("a6ed0202-d344-460a-8075-b9e8ec90d71b");
    private static final UUID UART_RX_CHARACTERISTIC_UUID = BleUuid.from("a6ed0203-d344-460a-8075-b9e8ec90d71b");
    private static final UUID UART_FLOW_CHARACTERISTIC_UUID = BleUuid.from("a6ed0204-d344-460a-8075-b9e8ec90d71b");

    private GBGattCharacteristic datInput;
    private GBGattCharacteristic datOutput;
    private GBGattCharacteristic flowCtrl;
    private BleTransceiver outputSender;
    private IFrameSender sender;

    private Event<Boolean> eventFlowCtrl = new Event<>(this, EVT_FLOW_CTRL);

    public Event<Boolean> evtFlowCtrl() {
        return eventFlowCtrl;
    }

    public GBGattCharacteristic getDatInput() {
        return datInput;
    }

    public GBGattCharacteristic getDatOutput() {
        return datOutput;
    }

    @Override
    public boolean bindTo(GBRemoteDevice device) {
        if (device == null) {
            return false;
        }
        // Rebinding first releases the previous sender and flow listener, so notifications from
        // the earlier characteristic stop reaching this profile.
        if (outputSender != null) {
            outputSender.unbind();
        }

        if (flowCtrl != null) {
            flowCtrl.evtNotify().remove(this);
        }

        GBGattService service = device.requireService(UART_SERVICE_UUID, true);
        datInput = service.requireCharacteristic(UART_TX_CHARACTERISTIC_UUID, true, false, true);
        datOutput = service.requireCharacteristic(UART_RX_CHARACTERISTIC_UUID, true, false, false);
        flowCtrl = service.requireCharacteristic(UART_FLOW_CHARACTERISTIC_UUID, true, false, true);
        flowCtrl.evtNotify().register(this);
        outputSender = new BleTransceiver(datOutput);
        // Frames are queued in a sender created with a buffer size of 65536, and sendFrame calls
        // go through it rather than writing to datOutput directly.
        sender = outputSender.getBufferedFrameSender(65536);
        return true;
    }

    public void sendDataToDevice(byte[] dat) {
        // Null is ignored; sender stays null until bindTo has run.
        if (dat != null) {
            sender.sendFrame(dat);
        }
    }

    @Override
    public void onEvent(Object src, int what, Object arg) {
        // notification received on the flow control characteristic
        if (src == flowCtrl && what == GBGattCharacteristic.EVT_NOTIFY) {
            byte[] ctrl = (byte[]) arg;
            // A first byte of 0x01 posts true; any other value posts false.
            eventFlowCtrl.postEvent(ctrl[0] == 0x01);
        }
    }
}
