/*
 * GATT profile for the Blood Pressure Service that listens for indications from the service's
 * measurement characteristic. It decodes each indication into a Report and posts it on the
 * EVT_REPORT event. One Report instance is reused for every packet, so listeners receive the same
 * object each time, with its fields overwritten by the next indication.
 */
package com.ralmetro.ble.gr.toolbox.profile.bps;

import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libble.misc.BleValueFormat;
import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattService;
import com.ralmetro.ble.libble.v2.gb.gatt.profile.GBGattProfile;
import com.ralmetro.ble.libcomx.event.Event;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.util.HexEndian;
import com.ralmetro.ble.libcomx.util.HexStringBuilder;

import java.util.UUID;

public class BpsProfile implements GBGattProfile, IEventListener {
    public final static UUID BPS_SERVICE_UUID = BleUuid.from(0x1810);
    private final static UUID BPM_CHARACTERISTIC_UUID = BleUuid.from(0x2A35);
    private final static UUID ICP_CHARACTERISTIC_UUID = BleUuid.from(0x2A36);
    /**
     * These are bit masks over the first byte of a measurement packet; the layout is described
     * above parseReport.
     */
    private final static byte FLAG_BLOOD_PRESSURE_UNITS = 0x01;
    private final static byte FLAG_TIMESTAMP = 0x02;
    private final static byte FLAG_PULSE_RATE = 0x04;
    public final static int EVT_REPORT = 0xA2;

    public static class Report {
        public float systolic; // Systolic
        public float diastolic; // Diastolic
        public float average; // Mean Arterial Pressure
        public boolean unitKpa = false;
        public String time = null;
        public int pulseRate = -1; // value -1 means not available
    }

    private GBGattService bps;
    private GBGattCharacteristic bpm;
    private Report report = new Report();
    private Event<Report> eventReport = new Event<>(this, EVT_REPORT); // 0xA2

    public Event<Report> evtReport() {
        return eventReport;
    }

    @Override
    public boolean bindTo(GBRemoteDevice device) {
        if (device == null) return false;

        // On a rebind, the listener is removed from the previous characteristic, so indications
        // from the old device no longer reach this profile.
        if (bpm != null) {
            bpm.evtIndicate().remove(this);
        }
        bps = device.requireService(BPS_SERVICE_UUID, true);
        bpm = bps.requireCharacteristic(BPM_CHARACTERISTIC_UUID, true, true, false);
        bpm.evtIndicate().register(this);
        return false;
    }

    @Override
    public void onEvent(Object src, int evtType, Object evtData) {
        if (src == bpm) {
            // 66: indication received from the measurement characteristic
            if (evtType == GBGattCharacteristic.EVT_INDICATE) {
                byte[] data = (byte[]) evtData;
                parseReport(data);
            }
        }
    }

    /**
     * Blood Pressure Measurement Data:
     * | Flags      | Blood Pressure Measurement  | Time Stamp(optional) | Pulse Rate(optional)|
     * | Size 1 len | Size 6 len                  | Size 7 len           | Size 2 len          |
     * <p>
     * Flags: 0bit:0=mmHg, 1=kPa; 1bit:0=No Time Stamp, 1=Time Stamp; 2bit:0=No Pulse Rate, 1=Pulse Rate;
     * Time Stamp: Year(16bit) Month(8bit) Day(8bit) Hours(8bit) Minutes(8bit) Seconds(8bit);
     */

    private void parseReport(byte[] data) {
        // Seven bytes is the minimum: one flags byte plus three 2-byte pressure values at offsets
        // 1, 3 and 5. Shorter packets are dropped without posting a report.
        if (data == null || data.length < 7) {
            return;
        }
        byte rawFlags = data[0];
        report.unitKpa = (rawFlags & FLAG_BLOOD_PRESSURE_UNITS) > 0;
        report.systolic = BleValueFormat.getFloatValue(data, 1, 2);
        report.diastolic = BleValueFormat.getFloatValue(data, 3, 2);
        report.average = BleValueFormat.getFloatValue(data, 5, 2);
        // pos is the offset of the next optional field, which moves on only when an earlier
        // optional field was present.
        int pos = 7;

        // time and pulseRate are reset on every packet because the Report is reused; otherwise a
        // packet without these fields would keep the last packet's values.
        report.time = null;
        if ((rawFlags & FLAG_TIMESTAMP) > 0 && data.length >= pos + 7) {
            int year = HexEndian.fromByte(data, pos, 2, false);
            // The other timestamp fields are single bytes widened from Java's signed byte and
            // formatted zero-padded to two digits after the year.
            int month = data[pos + 2];
            int day = data[pos + 3];
            int hours = data[pos + 4];
            int minutes = data[pos + 5];
            int seconds = data[pos + 6];
            report.time = new HexStringBuilder().
                    append(year).
                    format("-%02d-%02d %02d:%02d:%02d", month, day, hours, minutes, seconds).
                    toString();
            pos += 7;
        }

        report.pulseRate = -1;
        // With flags 0x04 and no timestamp, the pulse rate is read from bytes 7 and 8; with flags
        // 0x06 it starts at byte 14, after the 7-byte timestamp, and needs a 16-byte packet.
        if ((rawFlags & FLAG_PULSE_RATE) > 0 && data.length >= pos + 2) {
            report.pulseRate = HexEndian.fromByte(data, pos, 2, false);
        }
        eventReport.postEvent(report);
    }
}
