/*
 * Decodes heart rate measurement notifications into a Report and republishes them as an EVT_REPORT
 * event. bindTo looks up the heart rate service and its measurement and body sensor location
 * characteristics, then registers for measurement notifications. onEvent parses the flags byte and
 * checks the length. It then reads the heart rate value, sensor contact, energy expended and RR
 * intervals in that order and posts the result. One Report object is reused and overwritten for
 * every notification, while the location characteristic is only exposed for callers to read.
 */
package com.ralmetro.ble.gr.toolbox.profile.hrs;

import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattService;
import com.ralmetro.ble.libble.v2.gb.gatt.profile.GBGattProfile;
import com.ralmetro.ble.libcomx.event.Event;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.util.HexEndian;

import java.util.UUID;

public class HrsProfile implements GBGattProfile, IEventListener {
    /**
     * 16-bit assigned numbers expanded by BleUuid: heart rate service, body sensor location and
     * heart rate measurement.
     */
    static final UUID HR_SERVICE_UUID = BleUuid.from(0x180D);
    private static final UUID BODY_SENSOR_LOCATION_CHARACTERISTIC_UUID = BleUuid.from(0x2A38);
    private static final UUID HEART_RATE_MEASUREMENT_CHARACTERISTIC_UUID = BleUuid.from(0x2A37);

    public static final int EVT_REPORT = 693;
    /**
     * The profile is the event source, which HrsFragment compares against.
     */
    private Event<Report> eventReport = new Event<Report>(this, EVT_REPORT);
    public Event<Report> evtReport() {
        return eventReport;
    }

    /**
     * Masks over the first, flags, byte of a measurement.
     */
    private static final byte HEART_RATE_VALUE_FORMAT = 0x01; /* Heart Rate Value Format bit [0] */
    private static final byte SENSOR_CONTACT_STATUS = (1 << 1) | (1 << 2); /* Sensor Contact Status bits [1,2] */
    private static final byte ENERGY_EXPANDED_STATUS = 1 << 3; /* Energy Expanded Status bit [3] */
    private static final byte RR_INTERVAL = 1 << 4; /* RR-Interval bit [4] */

    private GBGattCharacteristic heartRate;
    private GBGattCharacteristic sensorLocation;
    /**
     * A single instance changed by each notification and posted as is, so a listener that keeps it
     * sees it change on the next one.
     */
    private Report report = new Report();

    @Override
    public boolean bindTo(GBRemoteDevice device) {
        if (device == null) return false;
        // On rebinding, the listener is removed from the previous measurement characteristic so
        // notifications are not handled twice.
        if (heartRate != null) {
            heartRate.evtNotify().remove(this);
        }
        GBGattService service = device.requireService(HR_SERVICE_UUID, true);
        sensorLocation = service.requireCharacteristic(BODY_SENSOR_LOCATION_CHARACTERISTIC_UUID, false, false, false);
        heartRate = service.requireCharacteristic(HEART_RATE_MEASUREMENT_CHARACTERISTIC_UUID, true, false, true);
        heartRate.evtNotify().register(this);
        return true;
    }

    public GBGattCharacteristic getSensorLocation() {
        return sensorLocation;
    }

    @Override
    public void onEvent(Object src, int evtType, Object evtData) {
        // Only notifications from the current measurement characteristic are parsed.
        if (src == heartRate && evtType == GBGattCharacteristic.EVT_NOTIFY) {
            byte[] bytes = (byte[]) evtData;
            if (bytes == null || bytes.length < 1) return;
            int flags = bytes[0] & 0xFF;
            /* Is the heart rate value format in bytes 1 and 2 (UINT16) */
            boolean isHRValueFormat = (((flags & HEART_RATE_VALUE_FORMAT) != 0)) ? true : false;
            // Minimum length from the flags is the flags byte, 1 or 2 heart rate bytes, plus 2 for
            // energy; flags 0x09 need 1+2+2 = 5 bytes, and a shorter packet is dropped without
            // posting.
            int requiredLength = 1 + (isHRValueFormat ? 2 : 1) + ((flags & ENERGY_EXPANDED_STATUS) != 0 ? 2 : 0);
            if (bytes.length < requiredLength) return;
            report.rawBytes = bytes;
            // Bits 1..2 shifted down give 0..3: 2 means contact not detected, 3 means detected,
            // and 0 or 1 leave sensorContact null as unsupported.
            int sensorContactStatus = (flags & SENSOR_CONTACT_STATUS) >> 1;
            // Index of the first byte after a 16-bit heart rate; set to 2 below for the 8-bit
            // form.
            int index = 3;

            switch (sensorContactStatus) {
                case 2: report.sensorContact = false; break;
                case 3: report.sensorContact = true; break;
                default: report.sensorContact = null; break;
            }

            if (isHRValueFormat) {
                report.heartRate = HexEndian.fromByte(bytes, 1, 2, false);
            } else {
                report.heartRate = HexEndian.fromByte(bytes, 1, 1, false);
                index = 2;
            }

            // Reset each time because the report is reused; -1 marks the field as absent.
            report.energyExpandedKj = -1;
            /* Energy Expended Found? */
            if ((flags & ENERGY_EXPANDED_STATUS) != 0) {
                report.energyExpandedKj = HexEndian.fromByte(bytes, index, 2, false);
                index += 2;
            }
            /* RR Interval Found? */
            if ((flags & RR_INTERVAL) != 0) {
                /* Calculate how many RR Intervals found, all of them represented in two bytes */
                report.rrIntervalCount = (bytes.length - index) / 2;

                // The count is the remaining bytes divided by 2 and is never negative, because the
                // length check keeps index within the array. For flags 0x10 and 6 bytes, index 2
                // gives (6-2)/2 = 2, and an odd trailing byte is dropped. The array is reallocated
                // only when too short, so it may be longer than the count.
                if (report.rrIntervals == null || report.rrIntervals.length < report.rrIntervalCount) {
                    report.rrIntervals = new float[report.rrIntervalCount];
                }
                for (int i = 0; i < report.rrIntervalCount; i++) {
                    // Raw values are in units of 1/1024 s, so 1024 becomes 1000.0 ms and 512
                    // becomes 500.0 ms.
                    int rrValue = HexEndian.fromByte(bytes, index, 2, false);
                    /* Convert the RR value from 1/1024 to milliseconds */
                    report.rrIntervals[i] = (float) rrValue * 1000.0f / 1024.0f;
                    index += 2;
                }
            } else {
                // Cleared so a count from an earlier notification does not carry over.
                report.rrIntervalCount = 0;
            }

            eventReport.postEvent(report);
        }
    }

    /**
     * Parsed measurement; energyExpandedKj is -1 and sensorContact null when the field is absent.
     */
    public static class Report{
        public byte[] rawBytes;
        public Boolean sensorContact = null;
        public int heartRate;
        public int energyExpandedKj = -1;

        public int rrIntervalCount;
        public float[] rrIntervals;
    }

}
