/*
 * Chooses a scan row's icon by walking the device's structure rows in order and returning at the
 * first match. A FIND_MY_TYPE manufacturer row gives icon_findmy, either beacon pattern gives
 * ic_beacon, and no match or a null list gives ic_device_other.
 */
package com.ralmetro.ble.gr.toolbox.main.device.scan;

import com.ralmetro.ble.gr.toolbox.main.R;

import java.util.ArrayList;

/**
 * Picks a scan row's icon from the advertising data: Find My accessory, beacon or other.
 */
public final class ScanDeviceImgMatch {
    /**
     * Eddystone's 16-bit service UUID.
     */
    private static final int EDDYSTONE_UUID = 0xFEAA;

    private ScanDeviceImgMatch() {
    }

    public static int getDeviceImageId(ArrayList<ADVInfo> advInfos) {
        if (advInfos == null) {
            return R.mipmap.ic_device_other;
        }
        // The first three rows are state rows, not AD structures.
        for (int i = 3; i < advInfos.size(); i++) {
            ADVInfo info = advInfos.get(i);
            byte[] d = info.getDataBytes();
            // Tested before the null check, since checkIsAppleFindMyAccessory handles null data
            // itself.
            if (info.checkIsAppleFindMyAccessory() != 0) {
                return R.mipmap.icon_findmy;
            }
            if (d == null) {
                continue;
            }
            // iBeacon: Apple manufacturer data of type 0x02, length 0x15.
            boolean iBeacon = info.getFlag() == 0xFF && d.length >= 4 && (d[0] & 0xFF) == 0x4C
                    && d[1] == 0 && d[2] == 0x02 && d[3] == 0x15;
            // Service data (0x16) or a complete 16-bit UUID list (0x03) counts when its first
            // little-endian UUID is EDDYSTONE_UUID; only the first UUID of a list is tested.
            boolean eddystone = (info.getFlag() == 0x16 || info.getFlag() == 0x03) && d.length >= 2
                    && ((d[0] & 0xFF) | ((d[1] & 0xFF) << 8)) == EDDYSTONE_UUID;
            if (iBeacon || eddystone) {
                return R.mipmap.ic_beacon;
            }
        }
        return R.mipmap.ic_device_other;
    }
}
