/*
 * Binds the throughput service's notify, write, command and toggle characteristics plus an RSSI
 * read procedure, and encodes setting commands. bindTo fills the public fields that the fragment
 * reads, including device, which it uses to recognise event sources. Each setter rewrites its
 * task's reusable command buffer from position 0 and returns that same task object, so a second
 * call replaces bytes that have not yet been sent. Every command starts with one type byte from
 * the SET_ constants, followed by its parameters.
 */
package com.ralmetro.ble.gr.toolbox.app.ths;

import com.ralmetro.ble.gr.toolbox.app.ths.task.SetCiTask;
import com.ralmetro.ble.gr.toolbox.app.ths.task.ThsCmdTask;
import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattService;
import com.ralmetro.ble.libble.v2.gb.gatt.profile.GBGattProfile;
import com.ralmetro.ble.libble.v2.gb.procedure.GBProcedureRssiRead;
import com.ralmetro.ble.libcomx.util.HexBuilder;

import java.util.UUID;

public class ThroughputProfile implements GBGattProfile {
    public static final UUID THS_SERVICE_UUID = BleUuid.from("A6ED0301-D344-460A-8075-B9E8EC90D71B");
    private static final UUID THS_NOTIFY_CHARACTERISTIC_UUID = BleUuid.from("A6ED0302-D344-460A-8075-B9E8EC90D71B");
    private static final UUID THS_WRITE_CHARACTERISTIC_UUID = BleUuid.from("A6ED0303-D344-460A-8075-B9E8EC90D71B");
    private static final UUID THS_SET_CHARACTERISTIC_UUID = BleUuid.from("A6ED0304-D344-460A-8075-B9E8EC90D71B");
    private static final UUID THS_TOGGLE_CHARACTERISTIC_UUID = BleUuid.from("A6ED0305-D344-460A-8075-B9E8EC90D71B");

    /**
     * First byte of each setting command, identifying which parameter follows.
     */
    public static final int SET_CI_TYPE       = 0;
    public static final int SET_MTU_TYPE      = 1;
    public static final int SET_PDU_TYPE      = 2;
    public static final int SET_PHY_TYPE      = 3;
    public static final int SET_MODE_TYPE     = 4;
    public static final int SET_TX_POWER_TYPE = 5;

    public GBGattCharacteristic channelNotify;
    public GBGattCharacteristic channelWrite;
    public GBGattCharacteristic channelCmd;
    public GBGattCharacteristic toggle;
    public GBProcedureRssiRead rssiRead;
    public GBRemoteDevice device;

    public final SetCiTask ciTask = new SetCiTask(this);
    /**
     * For each task, the second argument equals the number of bytes its setter writes: MTU 1+2=3,
     * PDU 1+2+2=5, PHY 1+1+1+1=4, mode 1+1=2, TX power 1+1+1=3.
     */
    private final ThsCmdTask mtuTask = new ThsCmdTask(this, 3);
    public final ThsCmdTask pduTask = new ThsCmdTask(this, 5);
    public final ThsCmdTask phyTask = new ThsCmdTask(this, 4);
    public final ThsCmdTask modeTask = new ThsCmdTask(this, 2);
    public final ThsCmdTask txPowerTask = new ThsCmdTask(this, 3);

    @Override
    public boolean bindTo(GBRemoteDevice device) {
        // Returns false without touching any field.
        if (device == null) {
            return false;
        }

        GBGattService service = device.requireService(THS_SERVICE_UUID, true);
        channelNotify = service.requireCharacteristic(THS_NOTIFY_CHARACTERISTIC_UUID, true, false, true);
        channelWrite = service.requireCharacteristic(THS_WRITE_CHARACTERISTIC_UUID, true, false, false);
        channelCmd = service.requireCharacteristic(THS_SET_CHARACTERISTIC_UUID, true, false, true);
        toggle = service.requireCharacteristic(THS_TOGGLE_CHARACTERISTIC_UUID, true, false, false);
        rssiRead = device.readRemoteRssi();

        // Assigned last, after the characteristics and the RSSI procedure exist.
        this.device = device;
        return true;
    }

    public ThsCmdTask setMtu(int mtu) {
        HexBuilder hexBuilder = mtuTask.cmd;
        // 步骤：params
        hexBuilder.setPos(0);
        hexBuilder.put(SET_MTU_TYPE, 1); // [type:1]
        hexBuilder.put(mtu, 2); // [mtu:2]
        return mtuTask;
    }

    public ThsCmdTask setPdu(int txOctets, int txTime) {
        HexBuilder hexBuilder = pduTask.cmd;
        // 步骤：params
        hexBuilder.setPos(0);
        hexBuilder.put(SET_PDU_TYPE, 1); // [type:1]
        hexBuilder.put(txOctets, 2); // [txOctets:2]
        hexBuilder.put(txTime, 2); // [txTime:2]
        return pduTask;
    }

    public ThsCmdTask setPhy(int txPhy, int rxPhy, int phyOpt) {
        HexBuilder hexBuilder = phyTask.cmd;
        // 步骤：params
        hexBuilder.setPos(0);
        hexBuilder.put(SET_PHY_TYPE, 1); // [type:1]
        hexBuilder.put(txPhy, 1); // [txPhy:1]
        hexBuilder.put(rxPhy, 1); // [rxPhy:1]
        hexBuilder.put(phyOpt, 1); // [phyOpt:1]
        return phyTask;
    }

    public ThsCmdTask setMode(int mode) {
        HexBuilder hexBuilder = modeTask.cmd;
        // 步骤：params
        hexBuilder.setPos(0);
        hexBuilder.put(SET_MODE_TYPE, 1); // [type:1]
        hexBuilder.put(mode, 1); // [mode:1]

        return modeTask;
    }

    public ThsCmdTask setTxPower(int txPower) {
        HexBuilder hexBuilder = txPowerTask.cmd;
        // 步骤：params
        hexBuilder.setPos(0);
        hexBuilder.put(SET_TX_POWER_TYPE, 1); // [type:1]
        // Sign and magnitude go in separate bytes: -4 is encoded as 01 04, and 4 as 00 04.
        if (txPower < 0) {
            hexBuilder.put(1, 1); // [params.sign:1]
            hexBuilder.put(-txPower, 1); // [params.txPower:1]
        } else {
            hexBuilder.put(0, 1); // [params.sign:1]
            hexBuilder.put(txPower, 1); // [params.txPower:1]
        }

        return txPowerTask;
    }
}
