/*
 * Binds the PCS GATT service of a remote device and keeps its two characteristics for the command
 * tasks. bindTo looks up the service and both characteristics. Both getters return null until
 * bindTo has run with a non-null device. The CMD_ values are command codes: PcsCmdTask matches
 * them against the first byte of the command it writes and the first byte of the indication it
 * receives.
 */
package com.ralmetro.ble.gr.toolbox.app.pcs;

import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattService;
import com.ralmetro.ble.libble.v2.gb.gatt.profile.GBGattProfile;

import java.util.UUID;

public class PcsProfile implements GBGattProfile {
    // constant uuid
    public static final UUID PCS_SERVICE_UUID = BleUuid.from("a6ed0501-d344-460a-8075-b9e8ec90d71b");
    private static final UUID PCS_TX_CHARACTERISTIC_UUID = BleUuid.from("a6ed0502-d344-460a-8075-b9e8ec90d71b");
    private static final UUID PCS_SET_CHARACTERISTIC_UUID = BleUuid.from("a6ed0503-d344-460a-8075-b9e8ec90d71b");

    public static final int CMD_SET_ADV_INTERVAL = 0;
    public static final int CMD_SET_CI = 1;
    public static final int CMD_SET_PHY = 2;
    public static final int CMD_SET_ADV_DATA_SIZE = 3;
    public static final int CMD_SET_TX_POWER = 4;
    public static final int CMD_SET_SYS_FREQ = 5;

    // tx
    private GBGattCharacteristic pcsTx;
    // set
    private GBGattCharacteristic pcsCmd;

    @Override
    public boolean bindTo(GBRemoteDevice device) {
        // A null device reports failure and leaves both stored characteristics as they were.
        if (device == null) {
            return false;
        }
        GBGattService pcsService = device.requireService(PCS_SERVICE_UUID, true);
        pcsTx = pcsService.requireCharacteristic(PCS_TX_CHARACTERISTIC_UUID,
                true, false, false);

        pcsCmd = pcsService.requireCharacteristic(PCS_SET_CHARACTERISTIC_UUID,
                true, true, false);

        return true;
    }

    public GBGattCharacteristic getPcsTx() {
        return pcsTx;
    }

    /**
     * PcsCmdTask reaches the device and its indications through this characteristic, so bindTo
     * must have succeeded before any task runs.
     */
    public GBGattCharacteristic getPcsCmd() {
        return pcsCmd;
    }
}
