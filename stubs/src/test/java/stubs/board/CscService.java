// Stand-in: the Cycling Speed and Cadence service of the stand-in development board (test scope).
package stubs.board;

import android.bluetooth.BluetoothGattCharacteristic;

import java.io.ByteArrayOutputStream;

/**
 * Cycling Speed and Cadence (0x1816): a bicycle ridden at the set speed and crank cadence. Every
 * second the measurement (0x2A5B) notifies the cumulative wheel revolutions (u32) and crank
 * revolutions (u16) with the time of the last revolution of each in 1/1024 s (u16, wrapping).
 */
public class CscService extends MeasurementService {
    private final BluetoothGattCharacteristic mMeasurement;
    private float mSpeed = 18f;
    private int mCadence = 60;
    private int mWheelSize = 2100;
    private double mNow;
    private double mWheel;
    private double mWheelTime;
    private long mWheelStart;
    private double mCrank;
    private double mCrankTime;

    public CscService() {
        super(0x1816);
        // The measurement (0x2A5B) is the only characteristic this stub builds. The Bluetooth
        // Cycling Speed and Cadence Service also requires a readable CSC Feature characteristic
        // (0x2A5C), which is how a real sensor tells whether it reports wheel data, crank data or
        // both. Code that reads the feature here finds no such characteristic.
        mMeasurement = add(0x2A5B, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    /**
     * Speed in km/h.
     */
    public void setSpeed(float kmh) {
        mSpeed = kmh;
    }

    /**
     * Crank cadence in revolutions per minute.
     */
    public void setCadence(int rpm) {
        mCadence = rpm;
    }

    /**
     * The wheel circumference in mm the board's wheel really has.
     */
    public void setWheelSize(int mm) {
        mWheelSize = mm;
    }

    /**
     * Sets the wheel revolution counter and the board's clock (seconds; the event times are this
     * clock in 1/1024 s, so 63.5 wraps within a second).
     */
    public void setCounters(long wheelRevolutions, double seconds) {
        mWheelStart = wheelRevolutions - (long) Math.floor(mWheel);
        mNow = mWheelTime = mCrankTime = seconds;
    }

    @Override
    protected void tick() {
        double wheelRate = mSpeed / 3.6 / (mWheelSize / 1000.0);
        double crankRate = mCadence / 60.0;
        // a revolution counts when it completes; its time is when that happened
        if (wheelRate > 0 && Math.floor(mWheel + wheelRate) > Math.floor(mWheel)) {
            mWheelTime = mNow + (Math.floor(mWheel + wheelRate) - mWheel) / wheelRate;
        }
        if (crankRate > 0 && Math.floor(mCrank + crankRate) > Math.floor(mCrank)) {
            mCrankTime = mNow + (Math.floor(mCrank + crankRate) - mCrank) / crankRate;
        }
        mWheel += wheelRate;
        mCrank += crankRate;
        mNow += 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(3);
        put(out, mWheelStart + (long) Math.floor(mWheel), 4);
        put(out, Math.round(mWheelTime * 1024), 2);
        put(out, (long) Math.floor(mCrank), 2);
        put(out, Math.round(mCrankTime * 1024), 2);
        notify(mMeasurement, out.toByteArray());
    }
}
