/*
 * Binds the DFU GATT service and exposes its control, write and receive characteristics, together
 * with one transceiver made by DfuTxRxFactory that bindTo wires to the receive and write
 * characteristics.
 */
package com.ralmetro.ble.gr.toolbox.app.libfastdfu;

import com.ralmetro.ble.gr.libdfu.define.DfuUuid;
import com.ralmetro.ble.gr.libdfu.dfu.DfuTxRxFactory;
import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattService;
import com.ralmetro.ble.libble.v2.gb.gatt.profile.GBGattProfile;
import com.ralmetro.ble.libble.v2.misc.BleTransceiver;
import com.ralmetro.ble.libcomx.transceiver.Transceiver;

public class DfuProfile implements GBGattProfile {

    private GBGattService otas;
    private GBGattCharacteristic ctrl;
    private GBGattCharacteristic tx;
    private GBGattCharacteristic rx;
    private Transceiver transceiver = new DfuTxRxFactory().create();
    private GBRemoteDevice remoteDevice;

    public static final byte[] DFU_PATTERN = new byte[] { 'D', 'O', 'O', 'G' };

    public GBRemoteDevice getRemoteDevice() {
        return remoteDevice;
    }

    public GBGattService getOtas() {
        return otas;
    }

    public GBGattCharacteristic getCtrl() {
        return ctrl;
    }

    public GBGattCharacteristic getTx() {
        return tx;
    }

    public GBGattCharacteristic getRx() {
        return rx;
    }

    public Transceiver getTransceiver() {
        return transceiver;
    }

    @Override
    public boolean bindTo(GBRemoteDevice remoteDevice) {
        // Binding happens only on the first call with a non-null device. Later calls keep the
        // existing characteristics and transceiver and return false.
        if (remoteDevice != null && otas == null) {
            this.remoteDevice = remoteDevice;
            otas = remoteDevice.requireService(DfuUuid.DFU_SERVICE_UUID, true);
            tx = otas.requireCharacteristic(DfuUuid.DFU_WRITE_CHARACTERISTIC_UUID, true, false, false);
            rx = otas.requireCharacteristic(DfuUuid.DFU_RECEIVE_CHARACTERISTIC_UUID, true, false, true);
            ctrl = otas.requireCharacteristic(DfuUuid.DFU_CONTROL_CHARACTERISTIC_UUID, true, false, false);
            // The transceiver takes incoming data from rx notifications and sends through tx, by
            // way of a buffered frame sender created with 4096.
            new BleTransceiver(rx).bindTransceiver(transceiver).setSender(new BleTransceiver(tx).getBufferedFrameSender(4096));
            return true;
        }
        return false;
    }
}
