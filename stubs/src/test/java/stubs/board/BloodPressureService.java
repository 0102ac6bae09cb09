// Stand-in: the Blood Pressure service of the stand-in development board (test scope).
package stubs.board;

import android.bluetooth.BluetoothGattCharacteristic;

import java.io.ByteArrayOutputStream;

/**
 * Blood Pressure (0x1810): a measurement cycle of five seconds. For four seconds the falling cuff
 * pressure is notified (0x2A36, diastolic and mean unused), then the measurement is indicated
 * (0x2A35): systolic, diastolic, mean arterial pressure (diastolic + a third of the difference),
 * the board's time and the pulse rate, in mmHg or kPa as set.
 */
public class BloodPressureService extends MeasurementService {
    private static final float KPA_PER_MMHG = 0.133322f;
    private final BluetoothGattCharacteristic mMeasurement;
    private final BluetoothGattCharacteristic mCuffPressure;
    private int mSystolic = 120;
    private int mDiastolic = 80;
    private int mPulse = 72;
    private boolean mKpa;
    private int mStep;

    public BloodPressureService() {
        super(0x1810);
        mMeasurement = add(0x2A35, BluetoothGattCharacteristic.PROPERTY_INDICATE);
        mCuffPressure = add(0x2A36, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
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
        if (mStep < 4) {
            // the cuff deflates from 20 mmHg above systolic to diastolic
            float cuff = mSystolic + 20 - mStep * (mSystolic + 20 - mDiastolic) / 3f;
            out.write(mKpa ? 1 : 0);
            putSfloat(out, unit(Math.round(cuff)));
            putSfloat(out, Float.NaN);
            putSfloat(out, Float.NaN);
            notify(mCuffPressure, out.toByteArray());
            mStep++;
            return;
        }
        out.write((mKpa ? 1 : 0) | 2 | 4);
        putSfloat(out, unit(mSystolic));
        putSfloat(out, unit(mDiastolic));
        putSfloat(out, unit(Math.round(mDiastolic + (mSystolic - mDiastolic) / 3f)));
        putDateTime(out);
        putSfloat(out, mPulse);
        indicate(mMeasurement, out.toByteArray());
        mStep = 0;
    }
}
