// Stand-in: a test service of the stand-in development board (test scope) that carries SIG
// characteristics for the GATT browser's value parsers, plus a writable characteristic with a
// writable descriptor.
package stubs.board;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.UUID;

/**
 * Heart Rate Measurement (notify) and Temperature Measurement (indicate) sent once a second while
 * connected, Date Time from the board clock, Appearance and PnP ID; and a writable characteristic
 * (read, write, write without response, notify) that keeps and echoes what is written, with a
 * writable User Description descriptor. Values are settings.
 */
public class SigValuesService extends BoardService {
    public static final UUID SERVICE = UUID.fromString("5e2b0100-9c1d-4a7e-8f30-6b1d2c3e4f50");
    public static final UUID WRITABLE = UUID.fromString("5e2b0101-9c1d-4a7e-8f30-6b1d2c3e4f50");
    public static final UUID USER_DESCRIPTION = DeviceInfoService.sig(0x2901);
    private static final long PERIOD_MS = 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final BluetoothGattCharacteristic mHeartRate;
    private final BluetoothGattCharacteristic mTemperature;
    private final BluetoothGattCharacteristic mWritable;
    private int mBpm = 72;
    private float mCelsius = 36.5f;
    private int mAppearance = 0x0341; // heart rate belt
    private int mVendorId = 0xFFFF; // SIG id for tests
    private long mClockMs = new Calendar.Builder().setDate(2024, Calendar.MAY, 15).setTimeOfDay(10, 30, 0).build().getTimeInMillis();
    private long mClockSetAt = SystemClock.elapsedRealtime();

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            SigValuesService.this.notify(mHeartRate, heartRateValue());
            indicate(mTemperature, temperatureValue());
            mHandler.postDelayed(this, PERIOD_MS);
        }
    };

    @SuppressWarnings("deprecation")
    public SigValuesService() {
        super(SERVICE);
        mHeartRate = addCharacteristic(DeviceInfoService.sig(0x2A37), BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        mTemperature = addCharacteristic(DeviceInfoService.sig(0x2A1C), BluetoothGattCharacteristic.PROPERTY_INDICATE, null);
        addCharacteristic(DeviceInfoService.sig(0x2A08), BluetoothGattCharacteristic.PROPERTY_READ, null);
        addCharacteristic(DeviceInfoService.sig(0x2A01), BluetoothGattCharacteristic.PROPERTY_READ, null);
        addCharacteristic(DeviceInfoService.sig(0x2A50), BluetoothGattCharacteristic.PROPERTY_READ, null);
        mWritable = addCharacteristic(WRITABLE, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        BluetoothGattDescriptor d = new BluetoothGattDescriptor(USER_DESCRIPTION,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        d.setValue("Writable value".getBytes(StandardCharsets.UTF_8));
        mWritable.addDescriptor(d);
    }

    public void setHeartRate(int bpm) {
        mBpm = bpm;
    }

    public void setTemperature(float celsius) {
        mCelsius = celsius;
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

    /** Flags: 8- or 16-bit rate, sensor contact detected. */
    byte[] heartRateValue() {
        if (mBpm > 255) return new byte[]{0x07, (byte) mBpm, (byte) (mBpm >> 8)};
        return new byte[]{0x06, (byte) mBpm};
    }

    /** Flags: Celsius, time stamp and type present; FLOAT with exponent -2; type 2 (body). */
    byte[] temperatureValue() {
        int m = Math.round(mCelsius * 100);
        byte[] v = new byte[13];
        v[0] = 0x06;
        v[1] = (byte) m;
        v[2] = (byte) (m >> 8);
        v[3] = (byte) (m >> 16);
        v[4] = (byte) -2;
        System.arraycopy(dateTime(), 0, v, 5, 7);
        v[12] = 2;
        return v;
    }

    /** Year (LE), month, day, hours, minutes, seconds. */
    private byte[] dateTime() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(mClockMs + SystemClock.elapsedRealtime() - mClockSetAt);
        int y = c.get(Calendar.YEAR);
        return new byte[]{(byte) y, (byte) (y >> 8), (byte) (c.get(Calendar.MONTH) + 1), (byte) c.get(Calendar.DAY_OF_MONTH),
                (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
    }

    @Override
    protected void onConnected() {
        mHandler.postDelayed(mTick, PERIOD_MS);
    }

    @Override
    protected void onDisconnected() {
        mHandler.removeCallbacks(mTick);
    }

    @Override
    protected byte[] onRead(BluetoothGattCharacteristic c) {
        switch ((int) (c.getUuid().getMostSignificantBits() >>> 32)) {
            case 0x2A08:
                return dateTime();
            case 0x2A01:
                return new byte[]{(byte) mAppearance, (byte) (mAppearance >> 8)};
            case 0x2A50:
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
