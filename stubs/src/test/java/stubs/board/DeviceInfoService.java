// Stand-in: the Device Information service of the stand-in development board (test scope).
package stubs.board;

import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Device Information (0x180A): manufacturer, model, serial number, hardware, firmware and software
 * revision strings, each settable with set(shortUuid, text).
 */
public class DeviceInfoService extends BoardService {
    public static final int MANUFACTURER = 0x2A29;
    public static final int MODEL = 0x2A24;
    public static final int SERIAL = 0x2A25;
    public static final int HARDWARE = 0x2A27;
    public static final int FIRMWARE = 0x2A26;
    public static final int SOFTWARE = 0x2A28;

    public DeviceInfoService() {
        super(sig(0x180A));
        add(MANUFACTURER, "Stand-in Board Maker");
        add(MODEL, "DEVBOARD-1");
        add(SERIAL, "0001");
        add(HARDWARE, "1.0");
        add(FIRMWARE, "1.0.0");
        add(SOFTWARE, "1.0.0");
    }

    static UUID sig(int shortUuid) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    private void add(int shortUuid, String text) {
        addCharacteristic(sig(shortUuid), BluetoothGattCharacteristic.PROPERTY_READ, text.getBytes(StandardCharsets.UTF_8));
    }

    @SuppressWarnings("deprecation")
    public void set(int shortUuid, String text) {
        getGattService().getCharacteristic(sig(shortUuid)).setValue(text.getBytes(StandardCharsets.UTF_8));
    }
}
