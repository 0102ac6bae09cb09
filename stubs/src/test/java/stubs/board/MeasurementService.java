// Stand-in: base of the stand-in board's sensor services (test scope): a SIG service listed in
// the advertising data that sends one measurement a second while the app is connected.
package stubs.board;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;

abstract class MeasurementService extends BoardService {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mMuted;
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (!mMuted) tick();
            mHandler.postDelayed(this, 1000);
        }
    };

    protected MeasurementService(int shortUuid) {
        super(DeviceInfoService.sig(shortUuid));
    }

    /**
     * A muted sensor sends nothing (the relay forwards it only while asked to).
     */
    void setMuted(boolean muted) {
        mMuted = muted;
    }

    protected BluetoothGattCharacteristic add(int shortUuid, int properties) {
        return addCharacteristic(DeviceInfoService.sig(shortUuid), properties, null);
    }

    /**
     * One second of the sensor's life: update its state and send what the app enabled.
     */
    protected abstract void tick();

    @Override
    protected boolean isAdvertised() {
        return true;
    }

    @Override
    protected void onConnected() {
        mHandler.removeCallbacks(mTick);
        mHandler.postDelayed(mTick, 1000);
    }

    @Override
    protected void onDisconnected() {
        mHandler.removeCallbacks(mTick);
    }

    static void put(ByteArrayOutputStream out, long v, int size) {
        for (int i = 0; i < size; i++) out.write((int) (v >>> (8 * i)));
    }

    /**
     * IEEE-11073 SFLOAT: exponent 0 for whole numbers, else -1; NaN as 0x07FF.
     */
    static void putSfloat(ByteArrayOutputStream out, float v) {
        if (Float.isNaN(v)) {
            put(out, 0x07FF, 2);
            return;
        }
        int exp = v == Math.rint(v) ? 0 : -1;
        int mantissa = Math.round(v * (exp == 0 ? 1 : 10));
        put(out, (mantissa & 0x0FFF) | ((exp & 0xF) << 12), 2);
    }

    /**
     * Year, month, day, hours, minutes and seconds of the board's clock (7 bytes).
     */
    static void putDateTime(ByteArrayOutputStream out) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        put(out, c.get(java.util.Calendar.YEAR), 2);
        out.write(c.get(java.util.Calendar.MONTH) + 1);
        out.write(c.get(java.util.Calendar.DAY_OF_MONTH));
        out.write(c.get(java.util.Calendar.HOUR_OF_DAY));
        out.write(c.get(java.util.Calendar.MINUTE));
        out.write(c.get(java.util.Calendar.SECOND));
    }
}
