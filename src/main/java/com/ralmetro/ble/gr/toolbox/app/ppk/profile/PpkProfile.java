/*
 * Binds the PPK GATT service on a remote device to two frame transceivers that are built once per
 * profile. The constructor creates a command transceiver and a receive-only data transceiver, each
 * driven by its own frame handler. bindTo then resolves the service and three characteristics and
 * wires them in. Command frames arrive on the TX command characteristic and are sent out on the RX
 * command characteristic, while the TX data characteristic feeds only the data transceiver. The
 * service and characteristic getters return null until bindTo has succeeded.
 */
package com.ralmetro.ble.gr.toolbox.app.ppk.profile;

import com.ralmetro.ble.gr.toolbox.app.ppk.profile.cmd.CmdFrameHandler;
import com.ralmetro.ble.gr.toolbox.app.ppk.profile.dat.DatFrameHandler;
import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattService;
import com.ralmetro.ble.libble.v2.gb.gatt.profile.GBGattProfile;
import com.ralmetro.ble.libble.v2.misc.BleTransceiver;
import com.ralmetro.ble.libcomx.transceiver.Transceiver;

import java.util.UUID;

public class PpkProfile implements GBGattProfile {
    public static final UUID UART_SERVICE_UUID = UUID.fromString("a6ed0201-d344-460a-8075-b9e8ec90d71b");
    public static final UUID UART_TX_DAT_CHARAC_UUID = UUID.fromString("a6ed0205-d344-460a-8075-b9e8ec90d71b");
    public static final UUID UART_TX_CMD_CHARAC_UUID = UUID.fromString("a6ed0202-d344-460a-8075-b9e8ec90d71b");
    public static final UUID UART_RX_CMD_CHARAC_UUID = UUID.fromString("a6ed0203-d344-460a-8075-b9e8ec90d71b");
    public static final UUID UART_FLOW_CHARAC_UUID = UUID.fromString("a6ed0204-d344-460a-8075-b9e8ec90d71b");

    private GBRemoteDevice connection;
    private GBGattService ppks;
    private GBGattCharacteristic ppkTxCmd;
    private GBGattCharacteristic ppkRxCmd;
    private GBGattCharacteristic ppkTxDat;
    private Transceiver cmdTxrx;
    private Transceiver datRx;

    public PpkProfile() {
        // One handler object serves as detector, parser and builder, so command frames are split,
        // decoded and encoded by the same layout rules.
        CmdFrameHandler frameHandler = new CmdFrameHandler();
        cmdTxrx = new Transceiver(4096, frameHandler, frameHandler, frameHandler, null);

        DatFrameHandler datHandler = new DatFrameHandler();
        // The data transceiver gets a DatFrameHandler in the same three roles, but bindTo never
        // attaches a sender to it, so it only receives.
        datRx = new Transceiver(4096, datHandler, datHandler, datHandler, null);
    }

    @Override
    public boolean bindTo(GBRemoteDevice connection) {
        // A null device is rejected before any field changes, so an earlier binding stays in
        // place.
        if (connection == null) {
            return false;
        }

        this.connection = connection;

        // Create services and characteristics.
        ppks = connection.requireService(UART_SERVICE_UUID, true);
        ppkTxCmd = ppks.requireCharacteristic(UART_TX_CMD_CHARAC_UUID, true, false, true);
        ppkTxDat = ppks.requireCharacteristic(UART_TX_DAT_CHARAC_UUID, true, false, true);
        ppkRxCmd = ppks.requireCharacteristic(UART_RX_CMD_CHARAC_UUID, true, false, false);

        // Bind with data transceiver.
        new BleTransceiver(getCmdInput()).bindTransceiver(cmdTxrx).setSender(new BleTransceiver(getCmdOutput()).getBufferedFrameSender(256));
        new BleTransceiver(getDatInput()).bindTransceiver(datRx);

        return true;
    }

    public GBRemoteDevice getConnection() {
        return connection;
    }

    public GBGattService getService() {
        return ppks;
    }

    /**
     * This is called output because bindTo sends commands through this RX characteristic.
     */
    public GBGattCharacteristic getCmdOutput() {
        return ppkRxCmd;
    }

    public GBGattCharacteristic getCmdInput() {
        return ppkTxCmd;
    }

    public Transceiver getCmdTxrx() {
        return cmdTxrx;
    }

    public Transceiver getDatRx() {
        return datRx;
    }

    public GBGattCharacteristic getDatInput() {
        return ppkTxDat;
    }
}
