// Stand-in: the Heart Rate service of the stand-in development board (test scope).
package stubs.board;

import android.bluetooth.BluetoothGattCharacteristic;

import java.io.ByteArrayOutputStream;

/**
 * Heart Rate (0x180D): a measurement notified every second (0x2A37) built from the set rate,
 * sensor contact, energy expended and one RR interval derived from the rate; the body sensor
 * location (0x2A38) is readable.
 */
public class HeartRateService extends MeasurementService {
    private final BluetoothGattCharacteristic mMeasurement;
    private final BluetoothGattCharacteristic mLocation;
    private int mHeartRate = 72;
    private int mSensorLocation = 1;
    private Boolean mContact = true;
    private int mEnergyKj = -1;

    public HeartRateService() {
        super(0x180D);
        // Unlike the SIG Heart Rate Service, which requires a Heart Rate Control Point (0x2A39)
        // when energy expended is supported, this stub adds no such characteristic, so the app
        // can't reset the energy value.
        mMeasurement = add(0x2A37, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        mLocation = add(0x2A38, BluetoothGattCharacteristic.PROPERTY_READ);
    }

    public void setHeartRate(int bpm) {
        mHeartRate = bpm;
    }

    /**
     * SIG body sensor location: 0 other, 1 chest, 2 wrist, 3 finger, 4 hand, 5 ear lobe, 6 foot.
     */
    public void setSensorLocation(int location) {
        mSensorLocation = location;
    }

    /**
     * True detected, false not detected, null not supported.
     */
    public void setContact(Boolean contact) {
        mContact = contact;
    }

    /**
     * Energy expended in kJ; -1 leaves the field out.
     */
    public void setEnergyExpended(int kj) {
        mEnergyKj = kj;
    }

    @Override
    protected byte[] onRead(BluetoothGattCharacteristic c) {
        return c == mLocation ? new byte[] {(byte) mSensorLocation} : super.onRead(c);
    }

    @Override
    protected void tick() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean wide = mHeartRate > 255;
        int flags = (wide ? 1 : 0) | (mContact == null ? 0 : mContact ? 6 : 4) | (mEnergyKj >= 0 ? 8 : 0)
                | (mHeartRate > 0 ? 0x10 : 0);
        out.write(flags);
        put(out, mHeartRate, wide ? 2 : 1);
        if (mEnergyKj >= 0) put(out, mEnergyKj, 2);
        // one beat lasts 60 s / rate, in 1/1024 s
        if (mHeartRate > 0) put(out, 61440 / mHeartRate, 2);
        notify(mMeasurement, out.toByteArray());
    }
}
