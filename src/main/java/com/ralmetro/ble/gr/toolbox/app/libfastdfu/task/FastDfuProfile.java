/*
 * Binds once to a remote device, requiring the fast DFU service and its two characteristics, and
 * exposes them to the tasks that drive the protocol. It also owns a single DataRateMeter fed by
 * every write on the data characteristic. FastDfu starts that meter when data writing begins and
 * stops it when the session ends. A profile that is already bound refuses any other device.
 */
package com.ralmetro.ble.gr.toolbox.app.libfastdfu.task;

import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattService;
import com.ralmetro.ble.libble.v2.gb.gatt.profile.GBGattProfile;
import com.ralmetro.ble.libcomx.util.DataRateMeter;

import java.util.UUID;

/**
 * The fast DFU service: a command characteristic ("DOOG" | cmd u8 | payload, answers by
 * notification whose byte 0 is the cmd) and a data characteristic taking raw bytes without
 * response, written straight to flash from the erased start address.
 */
public class FastDfuProfile implements GBGattProfile {
    public static final UUID FAST_DFU_SERVICE_UUID = UUID.fromString("a6ed0d01-d344-460a-8075-b9e8ec90d71b");
    public static final UUID FDS_CMD_UUID = UUID.fromString("a6ed0d02-d344-460a-8075-b9e8ec90d71b");
    public static final UUID FDS_DATA_UUID = UUID.fromString("a6ed0d03-d344-460a-8075-b9e8ec90d71b");

    /** "DOOG", the magic word in front of every command */
    public static final int CMD_MAGIC = 0x474F4F44;
    /** start u32 | length u32; answers cmd | status u8 | erased u16 | total u16 per sector */
    public static final int CMD_ERASE = 1;
    /** no payload; answers cmd | status u8 | byte sum u32 of the raw data since the erase */
    public static final int CMD_END = 2;

    private GBRemoteDevice remoteDevice;
    private GBGattService fds;
    private GBGattCharacteristic fdsCmd;
    private GBGattCharacteristic fdsData;
    /**
     * One meter per profile, so every session run on the same profile uses this same meter.
     */
    private final DataRateMeter speedometer = new DataRateMeter();

    @Override
    public boolean bindTo(GBRemoteDevice remoteDevice) {
        // Returns false for a null device or when the profile is already bound; the first device
        // stays bound.
        if (remoteDevice != null && fds == null) {
            this.remoteDevice = remoteDevice;
            fds = remoteDevice.requireService(FAST_DFU_SERVICE_UUID, true);
            fdsCmd = fds.requireCharacteristic(FDS_CMD_UUID, true, false, true);
            fdsData = fds.requireCharacteristic(FDS_DATA_UUID, true, false, false);
            // every raw packet written counts for the speed
            fdsData.evtWritten().register2(speedometer);
            return true;
        }
        return false;
    }

    public GBRemoteDevice getRemoteDevice() {
        return remoteDevice;
    }

    public GBGattCharacteristic getFdsCmd() {
        return fdsCmd;
    }

    public GBGattCharacteristic getFdsData() {
        return fdsData;
    }

    public DataRateMeter getSpeedometer() {
        return speedometer;
    }
}
