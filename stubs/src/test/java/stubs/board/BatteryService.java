// Stand-in: the Battery service of the stand-in development board (test scope).
package stubs.board;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Battery (0x180F): the level in percent (0x2A19), readable, and notified when it changes.
 */
public class BatteryService extends BoardService {
    private final BluetoothGattCharacteristic mLevel;

    public BatteryService() {
        super(DeviceInfoService.sig(0x180F));
        mLevel = addCharacteristic(DeviceInfoService.sig(0x2A19),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[] {100});
    }

    @SuppressWarnings("deprecation")
    public void setLevel(int percent) {
        // Keeps only the low byte of any int, while the Battery Level characteristic allows only
        // 0–100.
        byte[] v = {(byte) percent};
        mLevel.setValue(v);
        notify(mLevel, v);
    }
}
