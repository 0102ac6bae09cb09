// Stand-in: a test service of the stand-in development board (test scope) that carries SIG
// characteristics for the GATT browser's value parsers, plus a writable characteristic with a
// writable descriptor.
package stubs.board;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.UUID;

/**
 * Date Time from the board clock, Appearance and PnP ID (heart rate and temperature measurements
 * come from HeartRateService and ThermometerService); and a writable characteristic (read, write,
 * write without response, notify) that keeps and echoes what is written, with a writable User
 * Description descriptor. Values are settings.
 */
public class SigValuesService extends BoardService {
    public static final UUID SERVICE = UUID.fromString("5e2b0100-9c1d-4a7e-8f30-6b1d2c3e4f50");
    public static final UUID WRITABLE = UUID.fromString("5e2b0101-9c1d-4a7e-8f30-6b1d2c3e4f50");

    private final BluetoothGattCharacteristic mWritable;
    private int mAppearance = 0x0341; // heart rate belt
    private int mVendorId = 0xFFFF; // SIG id for tests
    private long mClockMs = new Calendar.Builder().setDate(2024, Calendar.MAY, 15).setTimeOfDay(10, 30, 0).build().getTimeInMillis();
    private long mClockSetAt = SystemClock.elapsedRealtime();

    @SuppressWarnings("deprecation")
    public SigValuesService() {
        super(SERVICE);
        addCharacteristic(DeviceInfoService.sig(0x2A08), BluetoothGattCharacteristic.PROPERTY_READ, null);
        addCharacteristic(DeviceInfoService.sig(0x2A01), BluetoothGattCharacteristic.PROPERTY_READ, null);
        addCharacteristic(DeviceInfoService.sig(0x2A50), BluetoothGattCharacteristic.PROPERTY_READ, null);
        mWritable = addCharacteristic(WRITABLE, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        BluetoothGattDescriptor d = new BluetoothGattDescriptor(DeviceInfoService.sig(0x2901),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        d.setValue("Writable value".getBytes(StandardCharsets.UTF_8));
        mWritable.addDescriptor(d);
    }

    public void setAppearance(int appearance) {
        mAppearance = appearance;
    }

    public void setVendorId(int vendorId) {
        mVendorId = vendorId;
    }

    /** The board clock, running on from this time. */
    public void setClock(long timeMillis) {
        mClockMs = timeMillis;
        mClockSetAt = SystemClock.elapsedRealtime();
    }

    @SuppressWarnings("deprecation")
    public byte[] getWritableValue() {
        return mWritable.getValue();
    }

    @Override
    protected byte[] onRead(BluetoothGattCharacteristic c) {
        switch ((int) (c.getUuid().getMostSignificantBits() >>> 32)) {
            case 0x2A08: // year (LE), month, day, hours, minutes, seconds
                Calendar t = Calendar.getInstance();
                t.setTimeInMillis(mClockMs + SystemClock.elapsedRealtime() - mClockSetAt);
                int y = t.get(Calendar.YEAR);
                return new byte[]{(byte) y, (byte) (y >> 8), (byte) (t.get(Calendar.MONTH) + 1), (byte) t.get(Calendar.DAY_OF_MONTH),
                        (byte) t.get(Calendar.HOUR_OF_DAY), (byte) t.get(Calendar.MINUTE), (byte) t.get(Calendar.SECOND)};
            case 0x2A01:
                return new byte[]{(byte) mAppearance, (byte) (mAppearance >> 8)};
            case 0x2A50: // vendor id source: SIG; product 1, version 0x0010
                return new byte[]{0x01, (byte) mVendorId, (byte) (mVendorId >> 8), 0x01, 0x00, 0x10, 0x00};
        }
        return super.onRead(c);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onWrite(BluetoothGattCharacteristic c, byte[] value) {
        if (c != mWritable) return;
        c.setValue(value);
        notify(c, value);
        LogService log = getBoard().getService(LogService.class);
        if (log != null) log.log("written " + value.length + " bytes");
    }
}
