// Stand-in: the Blood Pressure service of the stand-in development board (test scope).
package stubs.board;

import android.bluetooth.BluetoothGattCharacteristic;

import java.io.ByteArrayOutputStream;

/**
 * Blood Pressure (0x1810): the measurement is indicated once a second (0x2A35): systolic,
 * diastolic, mean arterial pressure (diastolic + a third of the difference), the board's time and
 * the pulse rate, in mmHg or kPa as set.
 */
public class BloodPressureService extends MeasurementService {
    private static final float KPA_PER_MMHG = 0.133322f;
    private final BluetoothGattCharacteristic mMeasurement;
    private int mSystolic = 120;
    private int mDiastolic = 80;
    private int mPulse = 72;
    private boolean mKpa;

    public BloodPressureService() {
        super(0x1810);
        mMeasurement = add(0x2A35, BluetoothGattCharacteristic.PROPERTY_INDICATE);
    }

    /**
     * Pressures in mmHg.
     */
    public void setPressure(int systolic, int diastolic) {
        mSystolic = systolic;
        mDiastolic = diastolic;
    }

    public void setPulse(int bpm) {
        mPulse = bpm;
    }

    public void setKpa(boolean kpa) {
        mKpa = kpa;
    }

    private float unit(float mmHg) {
        return mKpa ? Math.round(mmHg * KPA_PER_MMHG * 10) / 10f : mmHg;
    }

    @Override
    protected void tick() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write((mKpa ? 1 : 0) | 2 | 4);
        putSfloat(out, unit(mSystolic));
        putSfloat(out, unit(mDiastolic));
        putSfloat(out, unit(Math.round(mDiastolic + (mSystolic - mDiastolic) / 3f)));
        putDateTime(out);
        putSfloat(out, mPulse);
        indicate(mMeasurement, out.toByteArray());
    }
}
