/*
 * Decodes temperature measurement indications from a device's health thermometer service and
 * republishes them as Report events. bindTo looks up the measurement characteristic and registers
 * this object for its indications, first dropping any registration on a previously bound
 * characteristic. Each indication is parsed in onEvent: a flags byte, then a 24-bit mantissa, a
 * signed exponent byte, and an optional seven-byte timestamp. The result is written into one
 * shared Report instance, which is then posted through eventReport.
 */
package com.ralmetro.ble.gr.toolbox.profile.hts;

import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libble.v2.gb.gatt.profile.GBGattProfile;
import com.ralmetro.ble.libcomx.event.Event;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.util.HexEndian;

import java.util.UUID;

public class HtsProfile implements GBGattProfile, IEventListener {

    public final static UUID HTS_SERVICE_UUID = BleUuid.from(0x1809);
    private final static UUID HTS_MEASUREMENT_CHARACTERISTIC_UUID = BleUuid.from(0x2A1C);
    private GBGattCharacteristic htsMeasurement;

    /**
     * Bit 0 of the flags byte selects Fahrenheit, and bit 1 marks a trailing timestamp.
     */
    private final static int FLAG_UNIT_F = 1;
    private final static byte FLAG_TIMESTAMP = 1 << 1;
    /**
     * GET_BIT24 picks out the sign bit of the 24-bit mantissa. The mask below keeps only the low
     * 24 bits after inversion.
     */
    private final static int GET_BIT24 = 1 << 23;
    private final static int HIDE_MSB_8BITS_OUT_OF_32BITS = 0x00FFFFFF; // hide most significant 8 bits out
    public static class Report {
        public boolean unitFahrenheit;
        public double temperature;
        public boolean hasTimestamp;
        public int year;
        public int month;
        public int day;
        public int hour;
        public int minute;
        public int second;
    }

    public final static int EVT_REPORT = 389;
    /**
     * A single Report is reused for every indication, so listeners see its fields overwritten by
     * the next packet.
     */
    private Report report = new Report();
    private Event<Report> eventReport = new Event<>(this, EVT_REPORT);

    public Event<Report> evtReport() {
        return eventReport;
    }

    @Override
    public boolean bindTo(GBRemoteDevice device) {
        if (device == null)
            return false;

        // Rebinding removes the old registration, so one object never listens to two
        // characteristics.
        if (htsMeasurement != null) {
            htsMeasurement.evtIndicate().remove(this);
        }
        htsMeasurement = device.requireService(HTS_SERVICE_UUID, true)
                .requireCharacteristic(HTS_MEASUREMENT_CHARACTERISTIC_UUID, true, true, false);

        htsMeasurement.evtIndicate().register(this);
        return true;
    }

    @Override
    public void onEvent(Object src, int evtType, Object evtData) {
        // 66: indication event of the characteristic
        if (src == htsMeasurement && evtType == GBGattCharacteristic.EVT_INDICATE) {
            byte[] rawData = (byte[]) evtData;
            int offset = 0;
            // The flags byte is read as a signed value, but only its low bits are tested.
            int flags = rawData[offset++];
            //actual temperature = (mantissa * 10^(exponent))
            int mantissa = HexEndian.fromByte(rawData, offset, 3, false); // 24-bit mantissa
            offset += 3;
            // The exponent stays signed, so a byte of 0xFF is -1 and scales the mantissa by 10^-1.
            int exponent = rawData[offset++];
            //apply two's compliment if MSB of Mantissa is on
            int twosCompliment = getTwosComplimentOfNegativeMantissa(mantissa);

            report.unitFahrenheit = (flags & FLAG_UNIT_F) != 0;
            // For example, a mantissa of 370 with exponent -1 gives 37.0.
            report.temperature = twosCompliment * Math.pow(10, exponent);
            report.hasTimestamp = (flags & FLAG_TIMESTAMP) > 0;
            // The timestamp starts at offset 5, just after the flags, mantissa and exponent. The
            // year takes two bytes, and each later field takes one unsigned byte.
            if(report.hasTimestamp) {
                report.year = HexEndian.fromByte(rawData, offset, 2, false);
                offset += 2;
                report.month = rawData[offset++] & 0xFF;
                report.day = rawData[offset++] & 0xFF;
                report.hour = rawData[offset++] & 0xFF;
                report.minute = rawData[offset++] & 0xFF;
                report.second = rawData[offset++] & 0xFF;
            }
            eventReport.postEvent(report);
        }
    }

    private int getTwosComplimentOfNegativeMantissa(int mantissa) {
        // For example, 0xFFFFFE has bit 23 set; its inverse masked to 24 bits is 1, plus one gives
        // 2, and the result is -2.
        if ((mantissa & GET_BIT24) != 0) {
            return ((~(mantissa) & HIDE_MSB_8BITS_OUT_OF_32BITS) + 1) * (-1);
        } else {
            return mantissa;
        }
    }
}
