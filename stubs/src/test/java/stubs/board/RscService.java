// Stand-in: the Running Speed and Cadence service of the stand-in development board (test scope).
package stubs.board;

import android.bluetooth.BluetoothGattCharacteristic;

import java.io.ByteArrayOutputStream;

/**
 * Running Speed and Cadence (0x1814): a runner at the set speed, cadence and stride length. Every
 * second the measurement (0x2A53) notifies speed (1/256 m/s), cadence, stride length (cm), the
 * total distance and the running/walking bit. The total distance is sent in metres, the unit the
 * app's RSC screen reads it in.
 */
public class RscService extends MeasurementService {
    private final BluetoothGattCharacteristic mMeasurement;
    private float mSpeed = 3f;
    private int mCadence = 170;
    private int mStride = 106;
    private boolean mRunning = true;
    private double mTotal;

    public RscService() {
        super(0x1814);
        mMeasurement = add(0x2A53, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    /**
     * Speed in m/s.
     */
    public void setSpeed(float mps) {
        mSpeed = mps;
    }

    /**
     * Steps per minute.
     */
    public void setCadence(int spm) {
        mCadence = spm;
    }

    /**
     * Stride length in cm; 0 leaves the field out.
     */
    public void setStride(int cm) {
        mStride = cm;
    }

    public void setRunning(boolean running) {
        mRunning = running;
    }

    /**
     * The total distance in metres.
     */
    public void setTotalDistance(double metres) {
        mTotal = metres;
    }

    @Override
    protected void tick() {
        mTotal += mSpeed;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write((mStride > 0 ? 1 : 0) | 2 | (mRunning ? 4 : 0));
        put(out, Math.round(mSpeed * 256), 2);
        out.write(mCadence);
        if (mStride > 0) put(out, mStride, 2);
        // Sent in whole metres, whereas the Running Speed and Cadence specification counts total
        // distance in tenths of a metre; the cast truncates, so 12.9 m goes out as 12.
        put(out, (long) mTotal, 4);
        notify(mMeasurement, out.toByteArray());
    }
}
