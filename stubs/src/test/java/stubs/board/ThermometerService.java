// Stand-in: the Health Thermometer service of the stand-in development board (test scope).
package stubs.board;

import android.bluetooth.BluetoothGattCharacteristic;

import java.io.ByteArrayOutputStream;

/**
 * Health Thermometer (0x1809): the temperature measurement (0x2A1C) indicated every second, a
 * FLOAT in °C or °F as set, with the board's time as time stamp when enabled.
 */
public class ThermometerService extends MeasurementService {
    private final BluetoothGattCharacteristic mMeasurement;
    private double mTemperature = 36.5;
    private boolean mFahrenheit;
    private boolean mTimestamp = true;

    public ThermometerService() {
        super(0x1809);
        mMeasurement = add(0x2A1C, BluetoothGattCharacteristic.PROPERTY_INDICATE);
    }

    /**
     * The reading, in the unit set with setFahrenheit.
     */
    public void setTemperature(double temperature) {
        mTemperature = temperature;
    }

    public void setFahrenheit(boolean fahrenheit) {
        mFahrenheit = fahrenheit;
    }

    public void setTimestamp(boolean on) {
        mTimestamp = on;
    }

    @Override
    protected void tick() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write((mFahrenheit ? 1 : 0) | (mTimestamp ? 2 : 0));
        // FLOAT: 24-bit mantissa in hundredths, exponent -2
        put(out, Math.round(mTemperature * 100) & 0xFFFFFF, 3);
        out.write(-2);
        if (mTimestamp) putDateTime(out);
        indicate(mMeasurement, out.toByteArray());
    }
}
